/*
 * A bean whose class and two fields carry captions, filled by its constructor and read through
 * plain getters.
 */
package example;

import com.selsatec.lang.caption;

/**
 * An annotated bean for the export page.
 */
@caption("车辆")
public class Car {
	@caption("车牌")
	String plate;
	@caption("车型")
	String model;

	public Car(String plate, String model) {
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
