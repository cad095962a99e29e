// Replacement for the app's servers: the state of the replacement backend (drivers, car types, rides,
// payments), loaded from data.json beside this folder and changed by the api calls.
package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class State {

    public static class Settings {
        public String minAppVersion = "1.0";
        public String appLink = "";
        public int freeWaitMinutes = 3;     // initial waiting that costs nothing
        public double feePercent = 15;      // the company's share of each fare
        public int laterAfterMinutes = 30;  // a ride picked up later than this counts as scheduled
    }

    public static class CarType { public String id, name; }

    public static class Car { public String model, type, number; }

    public static class Driver {
        public String id, phone, password, firstName, lastName, email = "", picture = "", bio = "", address = "";
        public String rate = "0", priority = "0";
        public double rating;
        public int available = 1;           // is_available: 1 free, 0 busy
        public boolean optin;
        public String walkerType;           // chosen car type id
        public List<Car> cars = new ArrayList<>();
        public String deviceToken, deviceType, userToken;
        public double latitude, longitude;
        public long locationTime;
        public int missed, rejected;
        public Map<String, String> phoneDetails = new LinkedHashMap<>();

        Car currentCar() {
            for (Car c : cars) if (c.type != null && c.type.equals(walkerType)) return c;
            return cars.isEmpty() ? null : cars.get(0);
        }
    }

    public static class Promo {
        public String code, type;           // type: "percent" or "amount"
        public double percent, amount;
        public String validFrom, validTo;   // yyyy-MM-dd
    }

    public static class Ride {
        public String id, clientName, clientPhone, note = "";
        public double clientBalance;        // the client's credit ("debt" in getRequest)
        public String pickupAddress, dropoffAddress, carType, paymentMethod = "cash";
        public double pickupLat, pickupLng, dropoffLat, dropoffLng;
        public double baseFare, pricePerKm, pricePerWaitMinute, minFare;
        public Promo promo;
        // pending (free), accepted, onway, arrived, started, ended, paid, transferred, cancelled
        public String state = "pending";
        public String driverId;
        public Map<String, Double> minutesFromNow = new LinkedHashMap<>(); // data file only
        public long pickupAt, acceptedAt, arrivedAt, startedAt, endedAt, cancelledAt, touchedAt;
        public boolean later, cancelledByClient;
        public String carModel, carNumber;
        public double startLat, startLng, endLat, endLng;
        // progress posted by addTripInfo, as posted
        public String distanceTraveled = "0", tripTime = "0:0", lastLatLong = "0,0", allLatLong = "{}";
        public String addDetails = "{}", tripAcceptTime;
        public long lastUpdatedTime;
        public String originLatLong, destinationLatLong;
        // worked out by endRide
        public double distanceKm, waitingMinutes;
        public double farePrice, tripWaitingPrice, initialWaitingPrice, distanceCost, diffToMin, discount;
        // reported by saveRequestInfo and payFare
        public double appDistance, appTime, appFare, paidFare, amountPaid, cancellationFee;
    }

    public static class Payment {
        public String id, requestId, driverId;
        public String mode;                 // "1" cash, "2" card
        public long time;
        public double total, fees, amountPaid;
    }

    public Settings settings = new Settings();
    public List<CarType> carTypes = new ArrayList<>();
    public Map<String, Driver> drivers = new LinkedHashMap<>();   // by id
    public Map<String, Ride> rides = new LinkedHashMap<>();       // by id
    public List<Payment> payments = new ArrayList<>();
    public List<Map<String, String>> deepDetails = new ArrayList<>(); // addDeepDetails reports

    /** Reads the data file; times written as minutesFromNow become times from now. */
    static State load(Path file) throws IOException {
        Raw raw = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Raw.class);
        State s = new State();
        long now = System.currentTimeMillis();
        if (raw.settings != null) s.settings = raw.settings;
        if (raw.carTypes != null) s.carTypes = raw.carTypes;
        if (raw.drivers != null) for (Driver d : raw.drivers) s.drivers.put(d.id, d);
        if (raw.rides != null) for (Ride r : raw.rides) {
            Map<String, Double> m = r.minutesFromNow;
            r.pickupAt = at(now, m, "pickup");
            r.acceptedAt = at(now, m, "accepted");
            r.arrivedAt = at(now, m, "arrived");
            r.startedAt = at(now, m, "started");
            r.endedAt = at(now, m, "ended");
            r.cancelledAt = at(now, m, "cancelled");
            r.touchedAt = Math.max(Math.max(r.acceptedAt, r.endedAt), r.cancelledAt);
            r.lastUpdatedTime = r.touchedAt;
            r.later = r.pickupAt > now + s.settings.laterAfterMinutes * 60000L;
            Driver d = r.driverId == null ? null : s.drivers.get(r.driverId);
            if (d != null && r.carModel == null) s.recordCar(r, d);
            if (r.endedAt != 0) s.workFare(r, r.distanceKm, r.waitingMinutes);
            s.rides.put(r.id, r);
        }
        if (raw.payments != null) for (Payment p : raw.payments) {
            Ride r = s.rides.get(p.requestId);
            if (r == null) throw new IOException("payment " + p.id + " names unknown ride " + p.requestId);
            p.driverId = r.driverId;
            p.time = r.startedAt != 0 ? r.startedAt : r.pickupAt;
            p.mode = "cash".equalsIgnoreCase(r.paymentMethod) ? "1" : "2";
            if (p.total == 0) p.total = Math.round(r.farePrice);
            if (p.amountPaid == 0 && p.mode.equals("1")) p.amountPaid = p.total;
            p.fees = round2(p.total * s.settings.feePercent / 100);
            r.paidFare = p.total;
            r.amountPaid = p.amountPaid;
            s.payments.add(p);
        }
        return s;
    }

    private static long at(long now, Map<String, Double> m, String key) {
        Double v = m == null ? null : m.get(key);
        return v == null ? 0 : now + Math.round(v * 60000);
    }

    private static class Raw { Settings settings; List<CarType> carTypes; List<Driver> drivers; List<Ride> rides; List<Payment> payments; }

    String carTypeName(String id) {
        for (CarType t : carTypes) if (t.id.equals(id)) return t.name;
        return id == null ? "" : id;
    }

    /** The car a driver does a ride with: one of the ride's car type, else the driver's chosen one. */
    void recordCar(Ride r, Driver d) {
        Car c = d.cars.stream().filter(k -> k.type.equals(r.carType)).findFirst().orElse(d.currentCar());
        if (c != null) { r.carModel = c.model; r.carNumber = c.number; }
    }

    /**
     * The fare of a ride from its distance (km), its waiting minutes and its prices: base fare +
     * km x price per km + waiting minutes x price per waiting minute + initial waiting (whole minutes
     * from arrival to start beyond the free ones) x price per waiting minute, less the promo, raised
     * to the minimum fare.
     */
    void workFare(Ride r, double km, double waitMin) {
        r.distanceKm = km;
        r.waitingMinutes = waitMin;
        long initialWait = r.arrivedAt != 0 && r.startedAt > r.arrivedAt ? (r.startedAt - r.arrivedAt) / 60000 : 0;
        r.distanceCost = round2(km * r.pricePerKm);
        r.tripWaitingPrice = round2(waitMin * r.pricePerWaitMinute);
        r.initialWaitingPrice = round2(Math.max(0, initialWait - settings.freeWaitMinutes) * r.pricePerWaitMinute);
        double sub = r.baseFare + r.distanceCost + r.tripWaitingPrice + r.initialWaitingPrice;
        double disc = r.promo == null ? 0 : "percent".equals(r.promo.type) ? sub * r.promo.percent / 100 : Math.min(sub, r.promo.amount);
        r.discount = round2(disc);
        r.diffToMin = round2(Math.max(0, r.minFare - (sub - r.discount)));
        r.farePrice = round2(sub - r.discount + r.diffToMin);
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }
}
