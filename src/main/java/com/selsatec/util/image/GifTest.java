package com.selsatec.util.image;

import com.selsatec.util.image.jmagick.ImageEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GifTest {

	
	public static void main(String[] args) throws Exception{
		
		File[] files= new File("F:/marker/flash/png/").listFiles();
		List<String> list=new ArrayList<String>();
		// listFiles returns null if the folder is missing. Frames go in number order: 2.png before 10.png.
		Arrays.sort(files, Comparator.comparing((File f) -> f.getName().length()).thenComparing(File::getName));
		for (File f : files) {
			list.add(f.getAbsolutePath());
		}
		ImageEditor.gif("F:/marker/gif.gif", 10, list.toArray(new String[]{}));
	}
}
