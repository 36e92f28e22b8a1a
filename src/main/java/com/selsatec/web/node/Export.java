package com.selsatec.web.node;

import com.selsatec.lang.Feflect;
import com.selsatec.lang.caption;
import com.selsatec.web.util.Page;
import com.selsatec.xwork.WebContext;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Streams one slice of paged data to the HTTP response as an Excel sheet. Subclasses supply pages
 * through getPage, and export asks for a fixed range of page indexes chosen by the count argument.
 * The first row holds column captions, and each later row holds one object's field values read by
 * name.
 */
public abstract class Export {

	/**
	 * Returns page index of at most max rows; export also reads the page's own index to detect the
	 * end.
	 */
	public abstract Page getPage(Integer index, int max);

	public static void export(int maxCount, int maxSize, int count, Export exporter, Class<?> classCaption,
			List<String> expressions) throws Exception {

		// With no columns given, every field of classCaption marked with @caption becomes a
		// column, in declaration order.
		if (expressions == null || expressions.isEmpty()) {
			expressions = new ArrayList<String>();
			for (Field field : classCaption.getDeclaredFields()) {
				if (field.getAnnotation(caption.class) != null) {
					expressions.add(field.getName());
				}
			}
		}

		// With maxCount 10000, maxSize 500 and count 2, pages 40 up to 59 are requested, so each
		// call covers maxCount rows.
		int currentIndex = maxCount / maxSize * count;
		int nextIndex = maxCount / maxSize * (count + 1);

		HttpServletResponse response = WebContext.getServletResponse();
		response.setCharacterEncoding("UTF-8");
		OutputStream os = response.getOutputStream();
		response.setContentType("application/x-octet-stream");

		caption captionAnno = classCaption.getAnnotation(caption.class);
		String title = captionAnno == null ? "数据导出" : captionAnno.value();
		// Filename is the URL-encoded caption plus the slice number, e.g. "title.2.xls".
		response.setHeader("Content-Disposition",
				"attachment;filename=" + URLEncoder.encode(title, "UTF-8")
						+ "." + count + ".xls");

		WritableWorkbook book = Workbook.createWorkbook(os);
		WritableSheet sheet = book.createSheet(title, 0);

		for (int i = 0; i < expressions.size(); i++) {
			Label label = new Label(i, 0, Feflect.getFieldCaption(classCaption, expressions.get(i)));
			sheet.addCell(label);
		}

		int maxId = -1;
		int rowIndex = 1;
		for (int i = currentIndex; i < nextIndex; i++) {
			Page page = exporter.getPage(i, maxSize);

			// Stops as soon as getPage reports the same index as the page before it.
			if (page.getIndex() == maxId) {
				break;
			}

			maxId = page.getIndex();

			List<?> list = page.getResult();
			for (int k = 0; k < list.size(); k++) {
				Object object = list.get(k);

				for (int l = 0; l < expressions.size(); l++) {
					Label label = new Label(l, rowIndex, Feflect.getFieldValue(object, expressions.get(l)));
					sheet.addCell(label);
				}

				rowIndex++;
			}
		}

		// The workbook must be written before close, and the response stream is closed afterwards.
		book.write();
		book.close();

		os.flush();
		os.close();
	}
}
