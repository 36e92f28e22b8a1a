/*
 * Exports three captioned Car beans through Export.export, paging them with an anonymous Export,
 * and reads the response back as an Excel sheet with jxl. The sheet takes the class caption as its
 * name and holds a header row of field captions plus all three cars. It has only the two captioned
 * columns, so the uncaptioned note field is left out.
 */
package com.selsatec.web.node;

import static org.junit.Assert.*;

import com.selsatec.lang.caption;
import com.selsatec.web.WebTestSupport;
import com.selsatec.web.util.Page;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

public class ExportTest extends WebTestSupport {

	@caption("车辆")
	public static class Car {
		@caption("车牌")
		String plate;
		@caption("车型")
		String model;
		String note = "n";

		Car(String plate, String model) {
			this.plate = plate;
			this.model = model;
		}

		public String getPlate() {
			return plate;
		}

		public String getModel() {
			return model;
		}
	}

	@Test
	public void exportsEveryPageToTheResponse() throws Exception {
		bind();
		final List<Car> cars = Arrays.asList(new Car("A1", "E200"), new Car("A2", "E150"), new Car("A3", "EV160"));
		Export.export(100, 2, 0, new Export() {
			public Page getPage(Integer index, int max) {
				// An index past the end is clamped to the last page, (3 - 1) / max; with max 2
				// that is page 1, whose subList(2, 3) holds only A3.
				int i = Math.min(index, (cars.size() - 1) / max);
				return new Page<Car>(i, max, cars.size(), cars.subList(i * max, Math.min(cars.size(), (i + 1) * max)));
			}
		}, Car.class, null);
		assertEquals("attachment;filename=%E8%BD%A6%E8%BE%86.0.xls", response.getHeader("Content-Disposition"));
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet(0);
		assertEquals("车辆", sheet.getName());
		assertEquals(4, sheet.getRows());
		assertEquals(2, sheet.getColumns());
		assertEquals("车牌", sheet.getCell(0, 0).getContents());
		assertEquals("A3", sheet.getCell(0, 3).getContents());
		assertEquals("EV160", sheet.getCell(1, 3).getContents());
	}
}
