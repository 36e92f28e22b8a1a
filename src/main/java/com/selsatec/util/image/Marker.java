/*
 * For each numerically named PNG model image, makes all 16 status icons and a 500x500 thumbnail,
 * then prints the model numbers in brackets. createIcon shrinks the model to 64x64 and layers
 * badges one at a time onto that same output file.
 */
package com.selsatec.util.image;

import com.selsatec.util.image.jmagick.ImageEditor;

import java.io.File;

public class Marker {

	
	
	public static void main(String[] args) {
		String strModels="";
		// 处理所有png
		for (File file : new File("F:/marker/model/").listFiles()) {
			// A file name that is not a plain number makes parseLong throw and ends the run.
			if(file.getAbsolutePath().toLowerCase().endsWith(".png")){
				//生成所有图标
				Long model=Long.parseLong(file.getName().toLowerCase().replace(".png", ""));
				strModels+="["+model+"]";
				for(int a:new int[]{0,1}){
					for(int b:new int[]{0,1}){
						for(int c:new int[]{0,1}){
							for(int d:new int[]{0,1}){
								createIcon(model,a,b,c,d);
							}
						}
					}
				}
				// 生成缩略图
				ImageEditor.thumb(file.getAbsolutePath(), 500, 500, "f:/marker/icons/" + model
								+ ".png");
			}
		}
		System.out.println(strModels);
	}

	/**
	 * The flags are encoded into the file name: model 7, online 1, power 0, charge 0, order 1
	 * gives 7.1.0.0.1.png.
	 */
	public static void createIcon(long model, int online, int power, int charge, int order) {
		//车型缩略图
		String src="F:/marker/model/"+model+".png";
		//输出文件
		String out="f:/marker/icons/"+model+"."+online+"."+power+"."+charge+"."+order+".png";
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
