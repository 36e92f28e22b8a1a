<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.selsatec.web.node.Export,com.selsatec.web.util.Page,example.Car,java.util.*" %><%
final List<Car> cars = Arrays.asList(new Car("浙A10001", "E200"), new Car("浙A10002", "E150"), new Car("浙A10003", "EV160"));
// pages of two; an index past the last page gives the last page again, which ends the export
Export.export(100, 2, 0, new Export() {
	public Page getPage(Integer index, int max) {
		int i = Math.min(index, (cars.size() - 1) / max);
		return new Page<Car>(i, max, cars.size(), cars.subList(i * max, Math.min(cars.size(), (i + 1) * max)));
	}
}, Car.class, null);
%>
