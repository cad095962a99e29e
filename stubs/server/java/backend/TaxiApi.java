// Replacement for the app's servers: the apis under https://taxi-backend.example/taxi/api/v1.0/<api>.
// Each api is the method of the same name here: it takes the posted form fields and answers a JSON
// object worked out from the backend's state; "error" is a JSON boolean everywhere, "errors" a text.
package backend;

import backend.State.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.*;
import java.text.SimpleDateFormat;
import java.util.*;

final class TaxiApi {
    /** A ride's states in the order a ride goes through them; "cancelled" stands apart. */
    static final List<String> ORDER = List.of("pending", "accepted", "onway", "arrived", "started", "ended", "paid", "transferred");

    /** A refused call, answered as {"error": true, "errors": message}. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refusal(String message) { super(message); }
    }

    /** The answer to an api (the non-private static method of that name), or null for an api this server does not know. */
    static JsonObject call(State s, String api, Map<String, String> f) {
        Method m = Arrays.stream(TaxiApi.class.getDeclaredMethods()).filter(k -> k.getName().equals(api) && k.getParameterCount() == 2
                && !Modifier.isPrivate(k.getModifiers()) && k.getReturnType() == JsonObject.class).findFirst().orElse(null);
        try {
            return m == null ? null : (JsonObject) m.invoke(null, s, f);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Refusal) return fail(e.getCause().getMessage());
            throw new IllegalStateException(api + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    /** A JSON object from name, value pairs (JSON values, booleans and numbers kept as such, the rest as text). */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else j.addProperty(k, v == null ? "" : v.toString());
        }
        return j;
    }

    static JsonObject ok(Object... kv) { return with(o("error", false), kv); }

    static JsonObject fail(String message) { return o("error", true, "errors", message); }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    private static String req(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null || v.trim().isEmpty()) throw new Refusal("Missing field " + name);
        return v.trim();
    }

    private static double num(Map<String, String> f, String name) {
        Double d = numOrNull(req(f, name));
        if (d == null) throw new Refusal("Field " + name + " is not a number: " + f.get(name));
        return d;
    }

    private static Double numOrNull(String v) {
        try { return v == null ? null : Double.valueOf(v.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static Driver driver(State s, Map<String, String> f) {
        Driver d = s.drivers.get(req(f, "driver_id"));
        if (d == null) throw new Refusal("Unknown driver " + f.get("driver_id"));
        return d;
    }

    private static Ride ride(State s, Map<String, String> f) {
        Ride r = s.rides.get(req(f, "request_id"));
        if (r == null) throw new Refusal("Unknown request " + f.get("request_id"));
        return r;
    }

    private static Ride ownRide(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        Ride r = ride(s, f);
        if (!d.id.equals(r.driverId)) throw new Refusal("Request " + r.id + " is not assigned to driver " + d.id);
        return r;
    }

    /** Moves an assigned ride forward to state `to`; true when it was not there yet. */
    private static boolean advance(Ride r, String to) {
        if (r.driverId == null) throw new Refusal("Request " + r.id + " has not been accepted");
        if (r.state.equals("cancelled")) throw new Refusal("Request " + r.id + " was cancelled");
        int cur = ORDER.indexOf(r.state), t = ORDER.indexOf(to);
        if (cur > t) throw new Refusal("The ride is already " + r.state);
        r.touchedAt = System.currentTimeMillis();
        if (cur == t) return false;
        r.state = to;
        return true;
    }

    private static boolean reached(Ride r, String st) { return ORDER.indexOf(r.state) >= ORDER.indexOf(st); }

    private static void addPayment(State s, Ride r, String mode, double total, double paid) {
        int max = 5000;
        for (Payment p : s.payments) if (p.id.matches("\\d+")) max = Math.max(max, Integer.parseInt(p.id));
        Payment p = new Payment();
        p.id = "" + (max + 1);
        p.requestId = r.id;
        p.driverId = r.driverId;
        p.mode = mode;
        p.time = r.startedAt != 0 ? r.startedAt : r.acceptedAt != 0 ? r.acceptedAt : System.currentTimeMillis();
        p.total = total;
        p.amountPaid = paid;
        p.fees = State.round2(total * s.settings.feePercent / 100);
        s.payments.add(p);
    }

    /** The client's credit changes by delta on all of the client's rides. */
    private static void credit(State s, Ride r, double delta) {
        double balance = State.round2(r.clientBalance + delta);
        for (Ride k : s.rides.values()) if (r.clientPhone != null && r.clientPhone.equals(k.clientPhone)) k.clientBalance = balance;
    }

    private static JsonObject breakdown(JsonObject o, Ride r) {
        return with(o, "trip_waiting_price", money(r.tripWaitingPrice), "initial_waiting_price", money(r.initialWaitingPrice),
                "total_distance_cost", money(r.distanceCost), "diff_to_min_charge", money(r.diffToMin),
                "discount_applied", money(r.discount));
    }

    private static JsonObject with(JsonObject base, Object... kv) {
        o(kv).entrySet().forEach(e -> base.add(e.getKey(), e.getValue()));
        return base;
    }

    // ---- drivers ----

    static JsonObject login(State s, Map<String, String> f) {
        String phone = req(f, "phone_number"), password = f.getOrDefault("password", "");
        Driver d = s.drivers.values().stream().filter(k -> k.phone.equals(phone)).findFirst().orElse(null);
        if (d == null) return fail("No driver is registered with the phone number " + phone);
        if (!d.password.equals(password)) return fail("Wrong password");
        d.userToken = UUID.randomUUID().toString().replace("-", "");
        Car c = d.currentCar();
        return ok("driver", o("id", d.id, "first_name", d.firstName, "last_name", d.lastName, "phone", d.phone,
                "email", d.email, "picture", d.picture, "bio", d.bio, "address", d.address,
                "car_number", c == null ? "" : c.number, "car_model", c == null ? "" : c.model, "rate", d.rate,
                "driver_rating", d.rating, "is_available", d.available, "priority", d.priority, "user_token", d.userToken));
    }

    static JsonObject deviceToken(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        d.deviceToken = req(f, "device_token");
        d.deviceType = f.getOrDefault("device_type", "");
        JsonArray cars = new JsonArray(), types = new JsonArray();
        for (Car c : d.cars) cars.add(o("car_model", c.model, "type", c.type, "car_number", c.number));
        for (CarType t : s.carTypes) types.add(o("id", t.id, "name", t.name));
        return ok("walker_cars", cars, "walker_types", types);
    }

    static JsonObject getDriverDeviceToken(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        return d.deviceToken == null ? fail("No device token stored for driver " + d.id) : ok("device_token", d.deviceToken);
    }

    static JsonObject changeWalkerType(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        String type = req(f, "type");
        if (s.carTypes.stream().noneMatch(t -> t.id.equals(type))) return fail("Unknown car type " + type);
        if (d.cars.stream().noneMatch(c -> type.equals(c.type))) return fail("The driver has no car of type " + s.carTypeName(type));
        d.walkerType = type;
        return ok();
    }

    static JsonObject profileUpdateDriver(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        String optin = req(f, "optin");
        if (!optin.equals("0") && !optin.equals("1")) return fail("optin must be 0 or 1");
        d.optin = optin.equals("1");
        return ok();
    }

    static JsonObject resetPassword(State s, Map<String, String> f) {
        String phone = req(f, "phone_number");
        if (s.drivers.values().stream().noneMatch(d -> d.phone.equals(phone)))
            return fail("No driver is registered with the phone number " + phone);
        return ok("message", "The password was sent to " + phone);
    }

    static JsonObject makeBusy(State s, Map<String, String> f) { driver(s, f).available = 0; return ok("status", "busy"); }

    static JsonObject makeFree(State s, Map<String, String> f) { driver(s, f).available = 1; return ok("status", "free"); }

    /** status "500" when the posted version is below the server's minimum, else "200". */
    static JsonObject checkAppVersion(State s, Map<String, String> f) {
        driver(s, f);
        String version = req(f, "version");
        if (!version.matches("\\d+(\\.\\d+)*")) return fail("Unreadable version " + version);
        String[] x = version.split("\\."), y = s.settings.minAppVersion.split("\\.");
        int cmp = 0;
        for (int i = 0; cmp == 0 && i < Math.max(x.length, y.length); i++)
            cmp = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
        return ok("status", cmp < 0 ? "500" : "200", "link", s.settings.appLink);
    }

    static JsonObject driverPhoneDetails(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        d.phoneDetails.putAll(f);
        d.phoneDetails.remove("driver_id");
        return ok();
    }

    static JsonObject addDeepDetails(State s, Map<String, String> f) {
        req(f, "request_id");
        s.deepDetails.add(new LinkedHashMap<>(f));
        return ok();
    }

    static JsonObject driverLocation(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        d.latitude = num(f, "loc_latitude");
        d.longitude = num(f, "loc_longitude");
        d.locationTime = System.currentTimeMillis();
        return ok();
    }

    // ---- requests (rides) ----

    /** The driver's latest ride (the one last acted on), or data [] when the driver has had none. */
    static JsonObject getTripInfo(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        Ride r = null;
        for (Ride k : s.rides.values()) if (d.id.equals(k.driverId) && (r == null || k.touchedAt >= r.touchedAt)) r = k;
        if (r == null) return ok("data", new JsonArray());
        return ok("data", o("trip_state", r.state, "add_details", r.addDetails, "time", r.tripTime,
                "distance_traveled", r.distanceTraveled,
                "last_updated_time", "" + (r.lastUpdatedTime != 0 ? r.lastUpdatedTime : r.acceptedAt),
                "last_latlong", r.lastLatLong, "trip_cancel_time", "" + r.cancelledAt,
                "cancelled_by_client", r.cancelledByClient ? "1" : "0", "request_id", r.id));
    }

    /** completed_request is true for a scheduled (later) ride: the app reads it as PickupSchedule.LATER. */
    static JsonObject getRequest(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        String name = r.clientName == null ? "" : r.clientName.trim();
        int sp = name.indexOf(' ');
        return ok("request", o("id", r.id, "phone", r.clientPhone, "customer_name", name,
                "first_name", sp < 0 ? name : name.substring(0, sp), "last_name", sp < 0 ? "" : name.substring(sp + 1),
                "debt", money(r.clientBalance), "completed_request", r.later, "car_type", s.carTypeName(r.carType),
                "start_address", r.pickupAddress, "end_address", r.dropoffAddress, "payment_method", r.paymentMethod,
                "owner_origin_latitude", "" + r.pickupLat, "owner_origin_longitude", "" + r.pickupLng,
                "D_latitude", "" + r.dropoffLat, "D_longitude", "" + r.dropoffLng,
                "owner_pickup_date_time", time(r.pickupAt), "note_to_driver", r.note));
    }

    /** request_status 1: the ride is now (or already) this driver's; 2: another driver has it; 3: it is no longer open. */
    static JsonObject acceptRequest(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        Ride r = ride(s, f);
        long now = System.currentTimeMillis();
        int status;
        if (r.driverId == null && r.state.equals("pending")) {
            r.driverId = d.id;
            r.state = "accepted";
            r.acceptedAt = r.touchedAt = r.lastUpdatedTime = now;
            s.recordCar(r, d);
            if (!r.later) d.available = 0;
            Double lat = numOrNull(f.get("latitude")), lng = numOrNull(f.get("longitude"));
            if (lat != null && lng != null) { d.latitude = lat; d.longitude = lng; d.locationTime = now; }
            status = 1;
        } else if (d.id.equals(r.driverId) && r.state.equals("accepted")) {
            status = 1;
        } else {
            status = r.driverId != null && !d.id.equals(r.driverId) && r.cancelledAt == 0 ? 2 : 3;
        }
        return ok("request_status", status);
    }

    static JsonObject countDriverRejection(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        String fl = req(f, "fl");
        if (fl.equals("0")) d.missed++;
        else if (fl.equals("1")) d.rejected++;
        else return fail("fl must be 0 (missed) or 1 (rejected)");
        return ok();
    }

    static JsonObject getDistanceFromLatLong(State s, Map<String, String> f) {
        double m = Backend.metres(num(f, "lat1"), num(f, "long1"), num(f, "lat2"), num(f, "long2"));
        return ok("info", o("distanceValue", Math.round(m), "durationText", Backend.durationText(Backend.seconds(m))));
    }

    static JsonObject sendOnMyWay(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        advance(r, "onway");
        return ok("status", r.state);
    }

    static JsonObject arrivedForPickup(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        if (advance(r, "arrived")) r.arrivedAt = System.currentTimeMillis();
        return ok("status", r.state);
    }

    static JsonObject startRide(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        if (advance(r, "started")) {
            r.startedAt = System.currentTimeMillis();
            Double lat = numOrNull(f.get("loc_latitude")), lng = numOrNull(f.get("loc_longitude"));
            r.startLat = lat != null ? lat : r.pickupLat;
            r.startLng = lng != null ? lng : r.pickupLng;
        }
        return ok("request_status", r.state);
    }

    /** Stores the ride's progress for getTripInfo; "none" (posted when a ride is closed) keeps the earlier value. */
    static JsonObject addTripInfo(State s, Map<String, String> f) {
        Ride r = ownRide(s, f);
        String v;
        if ((v = f.get("distance_traveled")) != null && numOrNull(v) != null) r.distanceTraveled = v.trim();
        if ((v = f.get("time")) != null && v.trim().matches("\\d+:\\d+")) r.tripTime = v.trim();
        if ((v = f.get("last_latlong")) != null && !v.equals("none")) r.lastLatLong = v;
        if ((v = f.get("all_latlong")) != null && !v.equals("none")) r.allLatLong = v;
        if ((v = f.get("add_details")) != null && !v.equals("none")) r.addDetails = v;
        if ((v = f.get("trip_accept_time")) != null && numOrNull(v) != null) r.tripAcceptTime = v.trim();
        Double t = numOrNull(f.get("last_updated_time"));
        r.touchedAt = System.currentTimeMillis();
        r.lastUpdatedTime = t != null ? t.longValue() : r.touchedAt;
        return ok();
    }

    /** The fare from the ride's distance (addTripInfo's distance_traveled, km), waitingafter (minutes) and prices. */
    static JsonObject endRide(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        if (r.driverId != null && !r.state.equals("cancelled") && !reached(r, "started")) return fail("The ride has not started");
        if (advance(r, "ended")) {
            r.endedAt = System.currentTimeMillis();
            Double lat = numOrNull(f.get("loc_latitude")), lng = numOrNull(f.get("loc_longitude"));
            r.endLat = lat != null ? lat : r.dropoffLat;
            r.endLng = lng != null ? lng : r.dropoffLng;
            Double km = numOrNull(r.distanceTraveled);
            if (km == null || km <= 0) km = Backend.metres(r.startLat, r.startLng, r.endLat, r.endLng) / 1000;
            Double wait = numOrNull(f.get("waitingafter"));
            s.workFare(r, km, wait == null ? 0 : Math.max(0, wait));
        } else if (!r.state.equals("ended")) {
            return fail("The ride is already " + r.state);
        }
        return breakdown(ok("request_status", r.state, "total_fare", money(r.farePrice)), r);
    }

    static JsonObject saveRequestInfo(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        if (r.state.equals("cancelled") || !reached(r, "ended")) return fail("The ride has not ended");
        Double v;
        if ((v = numOrNull(f.get("total_distance"))) != null) r.appDistance = v;
        if ((v = numOrNull(f.get("total_time"))) != null) r.appTime = v;
        if ((v = numOrNull(f.get("total_money"))) != null) r.appFare = v;
        JsonObject o = breakdown(ok(), r);
        if (r.promo != null)
            o.add("promo_code", o("discount_type", r.promo.type, "discount_percent", money(r.promo.percent),
                    "discount_amount", money(r.promo.amount), "validity_date", r.promo.validFrom, "valid_end_date", r.promo.validTo));
        return o;
    }

    static JsonObject addTripLocations(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        r.originLatLong = f.get("origin_lat_long");
        r.destinationLatLong = f.get("destination_lat_long");
        return ok();
    }

    static JsonObject cancelRequest(State s, Map<String, String> f) {
        Ride r = ownRide(s, f);
        if (!r.state.equals("cancelled")) {
            if (reached(r, "started")) return fail("The ride is already " + r.state + " and cannot be cancelled");
            r.state = "cancelled";
            r.cancelledAt = r.touchedAt = System.currentTimeMillis();
            r.cancelledByClient = false;
        }
        return ok("request_status", r.state);
    }

    /** error false when the ride has been cancelled (errors then says so), true while it stands. */
    static JsonObject checkRequestCancelled(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        if (r.cancelledAt == 0) return fail("Request " + r.id + " is not cancelled");
        return ok("errors", r.cancelledByClient ? "The client cancelled the ride" : "The ride was cancelled");
    }

    static JsonObject payFare(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        double fare = num(f, "fare"), paid = num(f, "amount_paid");
        if (r.state.equals("paid")) return ok();
        if (!r.state.equals("ended")) return fail("The ride is " + r.state + ", not ended");
        advance(r, "paid");
        r.paidFare = fare;
        r.amountPaid = paid;
        addPayment(s, r, "cash".equalsIgnoreCase(r.paymentMethod) ? "1" : "2", fare, paid);
        credit(s, r, paid - fare); // paid beyond the fare is kept as credit, a shortfall is taken from it
        return ok();
    }

    /** The cancellation fee (amount_fees, negative: taken from the client) of a ride the client cancelled. */
    static JsonObject transferAmount(State s, Map<String, String> f) {
        Ride r = ride(s, f);
        double fee = Math.abs(num(f, "amount_fees"));
        if (r.state.equals("transferred") && r.cancelledAt != 0) return ok("request_status", r.state);
        if (!r.state.equals("cancelled") || r.driverId == null) return fail("Request " + r.id + " is not a cancelled ride");
        r.cancellationFee = fee;
        r.state = "transferred";
        r.touchedAt = System.currentTimeMillis();
        addPayment(s, r, "2", fee, 0);
        credit(s, r, -fee);
        return ok("request_status", r.state, "amount", money(fee));
    }

    // ---- payments and reports ----

    /** The driver's payments, newest first. */
    private static List<Payment> paymentsOf(State s, Driver d) {
        return s.payments.stream().filter(p -> d.id.equals(p.driverId)).sorted(Comparator.comparingLong((Payment p) -> p.time).reversed()).toList();
    }

    /** id is the ride's id: the app opens the trip report with it. */
    private static JsonObject paymentJson(Payment p) {
        return o("id", p.requestId, "request_start_time", time(p.time), "payment_mode", p.mode,
                "jahz_fees", money(p.fees), "total", money(p.total));
    }

    static JsonObject payments(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        String from = req(f, "date_from"), to = req(f, "date_to"), month = f.getOrDefault("info_date", from);
        month = month.length() > 7 ? month.substring(0, 7) : month;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        JsonArray list = new JsonArray();
        int trips = 0, cashTrips = 0;
        double fare = 0, cash = 0, fees = 0;
        for (Payment p : paymentsOf(s, d)) {
            String date = day.format(new Date(p.time));
            if (date.compareTo(from) >= 0 && date.compareTo(to) < 0) list.add(paymentJson(p));
            if (!date.startsWith(month)) continue;
            trips++;
            fare += p.total;
            fees += p.fees;
            if ("1".equals(p.mode)) { cashTrips++; cash += p.total; }
        }
        return ok("payments", list, "payments_info", o("trips_last_month", "" + trips, "total_last_month_fare", money(fare),
                "total_cash_payments_last_month", "" + cashTrips, "totalcashpaidamt", money(cash),
                "net_jahz_fees", money(fees), "last_months_adjustments", money(0), "adjustment_reason", "None"));
    }

    static JsonObject allPayments(State s, Map<String, String> f) {
        JsonArray list = new JsonArray();
        for (Payment p : paymentsOf(s, driver(s, f))) list.add(paymentJson(p));
        return ok("payments", list);
    }

    static JsonObject upcomingTrips(State s, Map<String, String> f) {
        Driver d = driver(s, f);
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Ride r : s.rides.values().stream().filter(r -> d.id.equals(r.driverId) && r.state.equals("accepted") && r.pickupAt > now)
                .sorted(Comparator.comparingLong(r -> r.pickupAt)).toList())
            list.add(o("request_start_time", time(r.pickupAt), "id", r.id, "client_name", r.clientName,
                    "pickup_address", r.pickupAddress, "time", new SimpleDateFormat("HH:mm").format(new Date(r.pickupAt))));
        return ok("upcomingTrips", list);
    }

    static JsonObject tripReport(State s, Map<String, String> f) {
        Ride r = ownRide(s, f);
        double fees = s.payments.stream().filter(p -> p.requestId.equals(r.id)).mapToDouble(p -> p.fees).findFirst()
                .orElse(State.round2(r.farePrice * s.settings.feePercent / 100));
        boolean cancelled = r.cancelledAt != 0;
        return ok("tripReport", o("id", r.id.matches("\\d+") ? (Object) Integer.valueOf(r.id) : r.id,
                "car_model", r.carModel, "car_type", s.carTypeName(r.carType), "car_number", r.carNumber,
                "distance", Math.round(r.distanceKm),
                "duration", r.startedAt != 0 && r.endedAt > r.startedAt ? Math.round((r.endedAt - r.startedAt) / 60000.0) : 0,
                "note_to_driver", r.note, "base_fare", Math.round(r.baseFare),
                "initial_wait_time", r.arrivedAt != 0 && r.startedAt > r.arrivedAt ? (r.startedAt - r.arrivedAt) / 1000 : 0,
                "promo_code", r.promo == null ? "" : r.promo.code, "promo_payment", money(r.discount),
                "is_cancelled", cancelled ? 1 : 0, "cancelled_by_driver", cancelled && !r.cancelledByClient ? 1 : 0,
                "cancellation_fees", Math.round(r.cancellationFee), "Jahz_fees", "SAR " + money(fees),
                "payout", Math.round(100 - s.settings.feePercent)));
    }
}
