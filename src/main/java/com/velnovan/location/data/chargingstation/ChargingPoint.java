/*
 * Holds one charging point's counter number, its login and connector types, and its status.
 */
package com.velnovan.location.data.chargingstation;

import java.util.ArrayList;

public class ChargingPoint
{
    public String counterNumber;

    public ArrayList<LoginTypes> loginTypes;

    public ArrayList<ConnectorTypes> connectortypes;

    public String status;
}
