/*
 * Plain holder for one job's fields; -1 in jobId, isMail and isCamera and null in the strings mark
 * values not yet set.
 */
package com.meldelia.tls.detailcomponents;

import java.util.Date;

public class JobData {
    public int jobId = -1;
    public String jk = null;
    public Date time = null;
    public String postalCode = null;
    public String town = null;
    public String type = null;
    public String name = null;
    public String address = null;
    public String contact = null;
    public String phone = null;
    public String productId;
    public String productSerial = null;
    public String productModel = null;
    public String productWeight = null;
    public String note;
    public int colli = 0;

    public int workerCount = 0;
    public int isMail = -1;
    public int isCamera = -1;
}
