/*
 * Holds the text values of one job report in public fields covering the job, visit, installation,
 * machine and note. Any further named values go in the properties map, which starts empty.
 */
package com.meldelia.tls.detailcomponents;

import java.util.HashMap;
import java.util.Map;

public class SendData {
	
	public String jobId;
	public String createdLocal;
	public String createdBy;
	
	public String workerCount;
	public String stepCount;

	public String postponeCause;
	public String arrivalTime;
	public String departureTime;
	public String installationType;
	public String recieverSignature;
	public String recieverName;

	public String machineModel;
	public String machineSerial;
	public String machineUIN;
	public String machineWeight;
	public String machineType;
	public String machineColli;
	
	public String readyNote;
	
	public Map<String,String> properties = new HashMap<String, String>();

}
