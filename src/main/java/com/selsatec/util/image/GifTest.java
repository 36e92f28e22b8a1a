package com.selsatec.util.image;

import com.selsatec.util.image.jmagick.ImageEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GifTest {

	
	public static void main(String[] args) throws Exception{
		
		File[] files= new File("F:/marker/flash/png/").listFiles();
		List<String> list=new ArrayList<String>();
		// listFiles returns null if the folder is missing, and frames follow its unsorted order.
		for (File f : files) {
			list.add(f.getAbsolutePath());
		}
		ImageEditor.gif("F:/marker/gif.gif", 10, list.toArray(new String[]{}));
	}
}
