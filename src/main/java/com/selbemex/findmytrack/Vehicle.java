/*
 * Holds one tracked vehicle's last reported state, mostly kept as server text, plus map state:
 * marker and tail checkbox flags, a marker index and a distance. The constructor cleans a few
 * inputs: a device name of "null" falls back to the id, the how-long value is parsed from JSON
 * into display text plus a date, and the start and expiry dates go through
 * UtilityFunctions.getDateOnly with "N/A" on failure. Most setters only assign. setHowLong repeats
 * the constructor's parsing, while setStartDate and setExpiryDate call getDateOnly directly.
 */
package com.selbemex.findmytrack;

import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;

/**
 * This class Vehicle is used for storing individual vehicle information for
 * MarkerGroup and VehicleList
 */
public class Vehicle {
    /**
     * Values such as latitude, longitude, speed and battery stay as strings; nothing here parses
     * them, so callers must convert them before doing arithmetic or placing a marker.
     */
    private  String deviceId, deviceName, vehicleType, userMode,latitude,longitude,
            direction, speed, address, timeAgo, packetDate, battery, gsmStrength, acc, howLong, howLongDate,licenceStatus,
            startDate,expiryDate;
    /**
     * These are boxed Booleans. The constructor sets both to false, but the setters accept null,
     * and a null then comes back from the getters and throws if a caller unboxes it.
     */
    private  Boolean markerCheckBox,tailCheckBox;
    private int markerIndex;
    private double distance;

    /**
     * construct marker group and vehicle
     * @param deviceId --- vehicle ID
     * @param deviceName --- vehicle name
     * @param vehicleType --- vehicle type
     * @param userMode
     * @param latitude
     * @param longitude
     * @param direction
     * @param speed
     * @param address
     * @param acc
     * @param timeAgo
     * @param packetDate
     * @param howLong
     * @param battery
     * @param gsmStrength
     */


    public Vehicle(String deviceId,String deviceName, String vehicleType, String userMode,String latitude, String longitude,String direction, String speed,
                   String address, String acc, String timeAgo, String packetDate, String howLong, String battery, String gsmStrength, double distance , String licenceStatus, final String startDate, final String expiryDate)
    {
        this.deviceId = deviceId;
        // deviceName must be non-null, because a null argument throws NullPointerException here.
        // Only the literal text "null" in any case triggers the fallback, e.g. "NULL" with
        // deviceId "D1" gives a name of "D1".
        if (deviceName.equalsIgnoreCase("null"))
        {
            this.deviceName = deviceId;
        }
        else
        {
            this.deviceName = deviceName;
        }
        this.licenceStatus = licenceStatus;
        this.vehicleType = vehicleType;
        this.userMode = userMode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
        this.speed = speed;
        this.address = address;
        this.timeAgo = timeAgo;
        this.battery = battery;
        this.gsmStrength = gsmStrength;
        this.packetDate = packetDate;
        this.acc = acc;
        // A null argument, the text "null", or JSON that fails to parse all give howLong "N/A"
        // with a null howLongDate. So a null howLongDate always goes with "N/A" from these paths.
        if (howLong == null)
        {
            this.howLong = "N/A";
            this.howLongDate = null;
        }
        else
        {
            if (howLong.equalsIgnoreCase("null"))
            {
                this.howLong = "N/A";
                this.howLongDate = null;
            }
            else
            {
                try
                {
                    // The JSON must hold both "stringago" and "date". If "stringago" is read but
                    // "date" is missing, the catch overwrites the already-set howLong with "N/A",
                    // so the pair never ends up half filled.
                    JSONObject dataJobj = new JSONObject(howLong);
                    this.howLong = dataJobj.getString("stringago");
                    this.howLongDate = dataJobj.getString("date");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    this.howLong = "N/A";
                    this.howLongDate = null;
                }
            }
        }
        this.markerCheckBox = false;
        this.tailCheckBox=false;
        // A value of -1 marks that no marker index has been assigned yet; setmarkerIndex replaces
        // it later.
        this.markerIndex = -1;
        this.distance = distance;

        // Each date has its own try, so a bad start date still lets the expiry date parse. A
        // failure for either one stores "N/A" instead of throwing out of the constructor.
        try
        {
            this.startDate = UtilityFunctions.getDateOnly(startDate);
        }
        catch (Exception e)
        {
            this.startDate = "N/A";
        }
        try
        {
            this.expiryDate = UtilityFunctions.getDateOnly(expiryDate);
        }
        catch (Exception e)
        {
            this.expiryDate = "N/A";
        }


    }

    /**
     * set device id of vehicle
     * @param deviceId --- device_id
     */
    public void setdeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    /**
     * set vehicle name
     * @param deviceName --- device_name
     */
    public void setdeviceName(String deviceName) { this.deviceName = deviceName; }

    /**
     * set vehicle Type
     * @param vehicleType --- vehicle_type
     */
    public void setvehicleType(String vehicleType) { this.vehicleType = vehicleType; }

    /**
     * set user mode
     * @param userMode --- userMode
     */
    public void setUserMode(String userMode) {
        this.userMode = userMode;
    }

    /**
     * set lat
     * @param latitude --- latitude
     */
    public void setlatitude(String latitude)
    {
        this.latitude = latitude;
    }

    /**
     * set log
     * @param longitude --- longitude
     */
    public void setlongitude(String longitude)
    {
        this.longitude = longitude;
    }

    /**
     * direction of the vehicle
     * @param direction --- direction
     */
    public void setdirection(String direction)
    {
        this.direction = direction;
    }

    /**
     * speed of vehicle
     * @param speed --- speed
     */
    public void setspeed(String speed)
    {
        this.speed = speed;
    }

    /**
     * time ago of update of vehicle
     * @param timeAgo --- time_ago
     */
    public void settimeAgo(String timeAgo)
    {
        this.timeAgo = timeAgo;
    }

    /**
     * date of the update of vehicle
     * @param packetDate --- packet_date
     */
    public void setpacketDate(String packetDate) {
        this.packetDate = packetDate;
    }

    /**
     * how long vehicle is at the raw_time
     * @param howLong --- how_long
     */
    public void setHowLong(String howLong)
    {
        // Uses the same rules as the constructor, so howLong and howLongDate are always replaced
        // together and stay consistent after an update.
        if (howLong == null)
        {
            this.howLong = "N/A";
            this.howLongDate = null;
        }
        else
        {
            if (howLong.equalsIgnoreCase("null"))
            {
                this.howLong = "N/A";
                this.howLongDate = null;
            }
            else
            {
                try
                {
                    JSONObject dataJobj = new JSONObject(howLong);
                    this.howLong = dataJobj.getString("stringago");
                    this.howLongDate = dataJobj.getString("date");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    this.howLong = "N/A";
                    this.howLongDate = null;
                }
            }
        }
    }

    /**
     * set the acc of vehicle
     * @param acc --- acc
     */
    public void  setAccStats(String acc)
    {
        this.acc = acc;
    }

    /**
     * set the battery of the vehicle
     * @param battery--- model_voltage
     */
    public void setBattery(String battery)
    {
        this.battery = battery;
    }

    /**
     * set the gsmStrength of the vehicle
     * @param gsmStrength--- gsm_strength
     */
    public void setGsmStrength(String gsmStrength)
    {
        this.gsmStrength = gsmStrength;
    }

    /**
     * From here the getters return the stored fields as they are, with no conversion or defaults
     * applied.
     */
    public String getBattery()
    {
        return  this.battery;
    }

    public String getGsmStrength()
    {
        return this.gsmStrength;
    }

    public String getdeviceId()
    {
        return this.deviceId;
    }

    public String getdeviceName()
    {
        return this.deviceName;
    }

    public String getvehicleType()
    {
        return this.vehicleType;
    }

    public String getUserMode()
    {
        return this.userMode;
    }

    public String getlatitude()
    {
        return this.latitude;
    }

    public String getlongitude()
    {
        return this.longitude;
    }

    public String getdirection()
    {
        return this.direction;
    }

    public String getspeed()
    {
        return this.speed;
    }

    public String getaddress() { return address; }

    public String  getAccStats()
    {
        return this.acc;
    }

    public String gettimeAgo()
    {
        return this.timeAgo;
    }

    public String getpacketDate()
    {
        return this.packetDate;
    }

    public Boolean getMarkerchkBox()
    {
        return  this.markerCheckBox;
    }

    public String getHowLong()
    {
        return this.howLong;
    }

    /**
     * Returns null whenever howLong was set to "N/A" by the constructor or setHowLong.
     */
    public String getHowLongDate()
    {
        return this.howLongDate;
    }

    public int getmarkerIndex()
    {
        return this.markerIndex;
    }

    public void setMarkerchkBox(Boolean markerCheckBox)
    {
        this.markerCheckBox = markerCheckBox;
    }

    public void setmarkerIndex(int markerIndex)
    {
        this.markerIndex = markerIndex;
    }


    public void setTailchkBox(Boolean tailCheckBox)
    {
        this.tailCheckBox = tailCheckBox;
    }

    public Boolean getTailchkBox()
    {
        return  this.tailCheckBox;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public double getDistance()
    {
        return this.distance;
    }

    public void setLicenceStatus(String licenceStatus)
    {
        this.licenceStatus = licenceStatus;
    }

    public String getLicenceStatus()
    {
        return licenceStatus;
    }

    public void setStartDate(String startDate) {
        // Unlike the constructor, there is no try here: an exception from getDateOnly reaches the
        // caller, and the previous startDate stays in place.
        this.startDate = UtilityFunctions.getDateOnly(startDate);
    }

    public void setExpiryDate(String expiryDate)
    {
        // Same as setStartDate: there is no "N/A" fallback, so an exception from getDateOnly
        // leaves the old expiryDate unchanged.
        this.expiryDate = UtilityFunctions.getDateOnly(expiryDate);
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }
}
