/*
 * Draws a vertical sprite strip of 36 car frames, each turned 10 degrees more than the last.
 */
package com.selsatec.util.image;

import com.selsatec.util.image.jmagick.ImageEditor;

/**
 * 车辆动态图标生成
 * 实现360度旋转展示
 * 
 */
public class CarMarker {
	
	public static void main(String[] args) throws Exception{
		ImageEditor.create("F:/marker/car/car.png", 50,1800);
		//每帧旋转10度，纵向依次排列
		for(int x=0;x<36;x++){
			// Frame x lands at y=50*x.
			ImageEditor.watermark("F:/marker/car/car.png", "f://marker/ls.png", "F:/marker/car/car.png", 50, 50, 0, 50*x, "CENTER",10.0*x);
		}
		
	}
}
