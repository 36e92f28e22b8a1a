package com.selsatec.util.image;

import com.selsatec.util.image.im4java.IM4Editor;
import com.selsatec.web.helper.$;

import java.awt.Font;
import java.io.File;
import java.net.URLDecoder;

public class Test {



	public static void main(String... args) throws Exception{
		// Only water runs here, so the QR files must already exist.
		water();
	}

	private static void water() {
		for (File file : new File("f://qr/").listFiles()) {
			String number=file.getName().replace(".png", "");
			IM4Editor.jdkArt("f://art/art.png",number,"000000",IM4Editor.getFont("微软雅黑", 40, Font.BOLD));
			IM4Editor.watermark(file.getAbsolutePath(), "f://art/art.png", "f://二维码/"+file.getName(),"south");
			
		}
	}

	/**
	 * 创建二维码
	 * @throws Exception
	 */
	public static void createQR(String text) throws Exception {
		String qrCreate="https://chart.googleapis.com/chart?cht=qr&chs=500x500&chld=L|3&choe=UTF-8&chl={value}";
		String toUrl="http://m.carshare.example/weixin/admin/scan.html?key={key}";
		String sContent = $.readFile("f://d.txt");
		for(String item:sContent.split("[\\s]+")){
			// Each whitespace-separated item is key|no: the key goes into the scan link and no
			// names the file, so A1|7 gives 7.png.
			String[] list = item.split("\\|");
			String number=list[0];
			String no=list[1];
			$.trace(no, $.download(qrCreate.replace("{value}", URLDecoder.decode(toUrl.replace("{key}", number))),"f://qr/"+no+".png"));
			
		}
	}
}
