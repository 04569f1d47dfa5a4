/*
 * Holds the unit prices of one device, identified by ECHONET node and object, with one price per
 * time slot; unitPrices[i] is stored in the column timeColumnNames[i].
 */
package jp.co.welrirel.hms.smartlink;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.activity.ElectricityUnitPriceActivity;

public class ElectricityUnitPriceInfo {


	public static final String timeColumnNames[] = {
		"times0",
		"times1",
		"times2",
		"times3"
	};
	
	public static final int defaultUnitPrices[] = ElectricityUnitPriceActivity.SLOT_HOURS;
	
	public String echonetNode;
	public String echonetObject;
	public ArrayList<Integer> unitPrices;
	
	
	public ElectricityUnitPriceInfo() {
		this.echonetNode = "";
		this.echonetObject = "";
		
		unitPrices = new ArrayList<Integer>();
		// Starts every slot at its default value, so SmartLinkDatabase can overwrite entries by
		// index.
		for (int i = 0; i < defaultUnitPrices.length; i++) {
			this.unitPrices.add(defaultUnitPrices[i]);
		}
	}
}
