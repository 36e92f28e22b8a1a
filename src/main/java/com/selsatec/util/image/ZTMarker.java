/*
 * Renders 16 status-icon variants for model image 2, one for each combination of the online,
 * power, charge and order flags. Each variant is a 64x64 thumbnail with badges layered on.
 */
package com.selsatec.util.image;

import com.selsatec.util.image.jmagick.ImageEditor;

/**
 * 车辆角标处理
 * 
 * 
 */
public class ZTMarker {
	
	public static void main(String[] args) {
			for(int a:new int[]{0,1}){
				for(int b:new int[]{0,1}){
					for(int c:new int[]{0,1}){
						for(int d:new int[]{0,1}){
							createIcon(2,a,b,c,d);
						}
					}
				}
			}
	}

	/**
	 * The model only picks the source image, and output names always start with 1., so online 0,
	 * power 1, charge 0, order 0 gives 1.0.1.0.0.png.
	 */
	public static void createIcon(long model, int online, int power, int charge, int order) {
		//车型缩略图
		String src="F:/marker/"+model+".png";
		//输出文件
		String out="f:/marker/z/1."+online+"."+power+"."+charge+"."+order+".png";
		// 生成缩略图
		ImageEditor.thumb(src, 64, 64, out);
		//离线角标
		if(online==0){
			ImageEditor.gray(out, out);
			ImageEditor.watermark(out, "f:/marker/offline.png", out, 24, 24, "LEFT|TOP");
		}
		//预订角标
		if(order>0){
			ImageEditor.watermark(out,"f:/marker/1491026780.png", out, 24, 24, "CENTER|CENTER");
		}
		//电量表
		if(power==0){
			ImageEditor.watermark(out, "f:/marker/power.png", out, 24, 24, "CENTER|BOTTOM");
		}
		//充电角标
		if(charge==1){
			ImageEditor.watermark(out, "f:/marker/charge.png", out, 24, 24, "RIGHT|CENTER");
		}
	}
}
