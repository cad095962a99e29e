/*
 * Holds one customer ride request as plain fields with getters and setters and no validation. It
 * is filled either by setters after the no-argument constructor or from a Parcel, and writeAll
 * dumps every field to the debug log. The enum fields are also offered as strings by the methods
 * whose names end in 2.
 */
package com.solsarix.driver;

import android.location.Location;
import android.os.Parcel;
import android.util.Log;

import java.util.Date;

/**
 * Request class contains details of request information of customer from server
 */

public class Request {
    /**
     * Used as the request_id value in the trip posts that take a Request.
     */
    private String requestId;
    private String customerName;
    /**
     * Boxed, so it is null until set; the Parcel path always fills it from a primitive double.
     */
    private Double customerBalance;
    private Date pickupTime;


    private String pickupAddress;
    private String dropoffAddress;


    private PaymentMethod paymentMethod;
    private CustomerType customerType;
    private CarType carType;

    private PickupSchedule pickupSchedule;

    /**
     * Android Location objects rather than bare coordinates; either may stay null.
     */
    private Location pickupLocation;
    private Location dropoffLocation;

    private String driverNotes;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public Request() {
        super();

    }




    /**
     * Fields are read in a fixed order, which is the layout the parcel must be written in; any
     * other order misreads the values.
     */
    protected Request(Parcel in) {
        requestId = in.readString();
        customerName = in.readString();
        customerBalance = in.readDouble();
        pickupAddress = in.readString();
        dropoffAddress = in.readString();
        driverNotes = in.readString();
        // Locations are unparcelled with Location's class loader.
        pickupLocation = in.readParcelable(Location.class.getClassLoader());
        dropoffLocation = in.readParcelable(Location.class.getClassLoader());
        // The pickup time travels as epoch milliseconds.
        pickupTime = new Date(in.readLong());
        // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
        // and a null string throws NullPointerException.
        carType = CarType.valueOf(in.readString());
        customerType = CustomerType.valueOf(in.readString());
        paymentMethod = PaymentMethod.valueOf(in.readString());
        pickupSchedule = PickupSchedule.valueOf(in.readString());
    }


    public PickupSchedule getPickupSchedule() {
        return pickupSchedule;
    }

    public void setPickupSchedule(PickupSchedule pickupSchedule) {
        this.pickupSchedule = pickupSchedule;
    }

    public Date getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(Date pickupTime) {
        this.pickupTime = pickupTime;
    }


    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Double getCustomerBalance() {
        return customerBalance;
    }

    public void setCustomerBalance(Double customerBalance) {
        this.customerBalance = customerBalance;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public void setDropoffAddress(String dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }


    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location location) {
        this.pickupLocation = location;
    }

    public Location getDropoffLocation() {
        return dropoffLocation;
    }

    public void setDropoffLocation(Location location) {
        this.dropoffLocation = location;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getDriverNotes() {
        return driverNotes;
    }

    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public CarType getCarType() {
        return carType;
    }

    public void setCarType(CarType carType) {
        this.carType = carType;
    }

    /**
     * Logs each field under tags "1" to "13", each message prefixed with a colon; unset fields
     * print as "null".
     */
    public void writeAll(){
        Log.d("1" ,":"  + this.requestId);
        Log.d("2" ,":"  + this.customerName);
        Log.d("3" ,":"  + this.customerBalance);
        Log.d("4" ,":"  + this.pickupAddress);
        Log.d("5" ,":"  + this.dropoffAddress);
        Log.d("6" ,":"  + this.driverNotes);
        Log.d("7" ,":"  + this.paymentMethod);
        Log.d("8" ,":"  + this.customerType);
        Log.d("9" ,":"  + this.carType);
        Log.d("10" ,":"  + this.pickupLocation);
        Log.d("11" ,":"  + this.dropoffLocation);
        Log.d("12" ,":"  + this.pickupSchedule);
        Log.d("13" ,":"  + this.pickupTime);


    }

    /**
     * These string forms call toString on the enum field, so they throw NullPointerException when
     * the field has not been set.
     */
    public String getCustomerType2() {
        return this.customerType.toString();
    }
    public String getCarType2() {
        return this.carType.toString();
    }
    public String getPaymentMethod2(){
        return this.paymentMethod.toString();
    }
    public String getPickupSchedule2(){
        return this.pickupSchedule.toString();
    }



}
