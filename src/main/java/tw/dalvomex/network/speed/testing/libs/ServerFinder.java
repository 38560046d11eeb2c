/*
 * Picks a nearby speed-test server on a background thread and reports it through ServerListener.
 * run first reads the client's ISP, country, IP and coordinates from a configuration page into the
 * shared serverInfo. It then parses the server list and tags each server by ISP-name match and by
 * how far its coordinates lie from the client's. Candidates are pinged tier by tier, and the first
 * that answers is copied into serverInfo by selectServer. A selection ends the run with
 * onServerSelected only; otherwise the run ends with onServerFinished(1, serverInfo).
 */
package tw.dalvomex.network.speed.testing.libs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServerFinder extends Thread {
    HashMap<Integer, String> serverNamesById = new HashMap<>();
    HashMap<Integer, List<String>> serverListsById = new HashMap<>();
    boolean done = false;
    private String countryCode="";
    private String extra="";
    private ServerListener listener;
    /**
     * Created on the first run and reset at the start of each. It holds the client's configuration
     * data and, after a selection, the chosen server's fields, and it is the object passed to both
     * listener callbacks.
     */
    private ServerInfo serverInfo;

    /**
     * Normalizes parsed attribute values: null becomes empty and anything else is trimmed.
     */
    private String getString(String str) {
        return str==null? "": str.trim();
    }
    /**
     * Copies the candidate's fields into the shared object instead of replacing it, so the
     * client's isp, ip, country and coordinates from the configuration stay alongside the
     * server's. The tag flags are not copied.
     */
    private void selectServer(ServerFinder.ServerInfo s){
        this.serverInfo.url = s.url;
        this.serverInfo.latitude = s.latitude;
        this.serverInfo.longitude = s.longitude;
        this.serverInfo.name = s.name;
        this.serverInfo.countryName = s.countryName;
        this.serverInfo.countryCode = s.countryCode;
        this.serverInfo.sponsor = s.sponsor;
        this.serverInfo.host = s.host;

        if( this.listener!=null) {
            this.listener.onServerSelected(this.serverInfo);
        }

    }
    /**
     * Runs the system ping and returns true as soon as the output shows a reply line or a summary
     * line. It returns false on an unreachable or unknown message, at end of output, or on any
     * exception.
     */
    private boolean pingHost(String host, int count){
        try {
            ProcessBuilder pingProcess = new ProcessBuilder("ping", "-c " + count, host);
            pingProcess.redirectErrorStream(true);
            Process proc = pingProcess.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = "";

            double minLatency = 0;
            boolean pingState = false;
            while ((line = reader.readLine()) != null) {
                // A reply line ends in "time=12.3 ms", so the second-to-last space-separated token
                // is "time=12.3", which parses to 12.3. A token that fails to parse throws, and
                // the method returns false.
                if( line.contains("icmp_seq")) {
                    String[] ar = line.split(" ");
                    line = ar[ar.length - 2];
                    line = line.replace("time=", "");
                    double latency = Double.parseDouble(line);
                    pingState = true;
                    break;
                }else if( line.startsWith("rtt ")){
                    // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", splitting on slashes
                    // puts the average, 12.3, at index 4.
                    String[] ar = line.split("/");
                    String latency = ar[4];
                    minLatency = Double.parseDouble(latency);
                    pingState = true;
                    break;
                }else if( line.contains("Unreachable") || line.contains("Unknown") || line.contains("%100 packet loss")){
                    pingState = false;
                    break;
                }
            }

            // Blocks until the ping process exits, so each call lasts as long as ping runs.
            proc.waitFor();
            reader.close();

            return pingState;
        } catch (Exception e) {
            Log.v("SpeedGauge", "Ping onError:" + e.getMessage());
            return false;
        }
    }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public void setListener(ServerListener listener){ this.listener = listener; }
    @Override
    public void run() {
        if( this.serverInfo==null) {
            this.serverInfo = new ServerInfo();
        }
        // Clears values from an earlier run so that stale country or ISP data can't affect this
        // run's matching.
        this.serverInfo.reset();
        try {
            URL url = new URL("https://www.speedtest.net/speedtest-config.php");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            int statusCode = con.getResponseCode();
            Log.v("SpeedGauge", "HttpURLConnection code:"+statusCode);
            InputStream in;
            // A non-200 status skips parsing and leaves the client strings empty and the
            // coordinates at 0. The run still continues to the server list and measures distances
            // from latitude 0, longitude 0.
            if (statusCode == 200) {
                in = con.getInputStream();
                if(in==null) Log.v("SpeedGauge", "HttpURLConnection getInputStream null:");
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    // All the client attributes sit on this one line. country, isp and ip must
                    // each be present, or index [1] throws and the catch below reports
                    // onServerFinished(1). Coordinates are parsed separately, so a bad value
                    // leaves that coordinate, and any not yet parsed, at 0.
                    if(line.contains("isp=")) {
                        this.serverInfo.country = getString(line.split("country=\"")[1].split("\"")[0]);
                        this.serverInfo.isp = getString(line.split("isp=\"")[1].split("\"")[0]);
                        this.serverInfo.ip = getString(line.split("ip=\"")[1].split("\"")[0].replace("\"", ""));
                        try {
                            this.serverInfo.configLatitude = Double.parseDouble(line.split("lat=\"")[1].split("\"")[0]);
                            this.serverInfo.configLongitude = Double.parseDouble(line.split("lon=\"")[1].split("\"")[0]);
                        } catch (Exception ee) {
                        }
                        break;
                    }
                }
                reader.close();
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.v("SpeedGauge", "config exception:"+e.getMessage());
            // A failure here ends the run before the server list is fetched.
            if( this.listener!=null )
                this.listener.onServerFinished(1, this.serverInfo);
            return ;
        }

        try {
            URL url = new URL("https://www.speedtest.net/speedtest-servers-static.php");

            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            int statusCode = con.getResponseCode();
            InputStream in;
            // The list keeps document order, and the ping passes try candidates in that order.
            List<ServerInfo> servers = new ArrayList<>();

            // These counters gate the three selection tiers below; a tier whose count is 0 is
            // skipped without iterating.
            int veryCloseCount = 0;
            int closeCount = 0;
            int nearbyCount = 0;
            boolean sameIspFound = false;
            if (statusCode == 200) {
                in = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line counts as a server only if it has the tag plus url and country. name,
                    // cc, sponsor and host are then assumed present, and a missing one throws to
                    // the outer catch, which abandons the whole list.
                    if( line.contains("<server ") && line.contains("url=") && line.contains("country=")){
                        // Missing or unparsable coordinates stay at 0, which puts the server
                        // outside every tier unless the client's coordinates are also near 0.
                        double lat = 0, lon = 0;
                        try {
                            String latS = line.split("lat=\"")[1].split("\"")[0];
                            lat = Double.parseDouble(latS);
                            try {
                                String lonS = line.split("lon=\"")[1].split("\"")[0];
                                lon = Double.parseDouble(lonS);
                            }catch(Exception e2){
                            }
                        } catch ( Exception e) {
                        }
                        ServerInfo sinfo = new ServerInfo();
                        sinfo.url = getString(line.split("url=\"")[1].split("\"")[0]);
                        sinfo.latitude = lat;
                        sinfo.longitude = lon;
                        sinfo.name = getString(line.split("name=\"")[1].split("\"")[0].replace("\"", ""));
                        sinfo.countryName = getString(line.split("country=\"")[1].split("\"")[0]);
                        sinfo.countryCode = getString(line.split("cc=\"")[1].split("\"")[0]);
                        sinfo.sponsor = getString(line.split("sponsor=\"")[1].split("\"")[0]);
                        sinfo.host = getString(line.split("host=\"")[1].split("\"")[0]);

                        servers.add(sinfo);

                        // Compares the client's country from the configuration with the server's
                        // cc code.
                        if( this.serverInfo.country.length()>0 && this.serverInfo.country.equals(sinfo.countryCode) ) {
                            sinfo.sameCountry = true;
                        }

                        // A server is tagged sameIsp if any word of the client's ISP name, except
                        // "telecom", appears case-insensitively in its host, sponsor or url. For
                        // example, ISP "Example Telecom Ltd" tests "example" and "ltd".
                        String[] ispAr = this.serverInfo.isp.split(" ");
                        for(String word: ispAr) {
                            if( word==null || word.length()==0 ) continue;
                            if( word.toLowerCase().equals("telecom")) continue;
                            if( sinfo.host.toLowerCase().contains(word.toLowerCase()) ||
                                    sinfo.sponsor.toLowerCase().contains(word.toLowerCase()) ||
                                    sinfo.url.toLowerCase().contains(word.toLowerCase()) ) {
                                sinfo.sameIsp = true;
                                sameIspFound = true;
                                break;
                            }
                        }
                        // Distance is a box test on raw degree differences, and both axes must be
                        // under the bound. For a client at 25.03/121.56, a server at 25.10/121.50
                        // differs by 0.07 and 0.06, so it is veryClose. A server at 25.20/121.70
                        // differs by 0.17 and 0.14, so it is close. Each server gets at most one
                        // tier flag.
                        double diffLon = Math.abs(this.serverInfo.configLongitude-lon);
                        double diffLat = Math.abs(this.serverInfo.configLatitude-lat);
                        if( diffLon<0.1 && diffLat<0.1) {
                            veryCloseCount++;
                            sinfo.veryClose = true;
                        }
                        else if( diffLon<0.2 && diffLat<0.2) {
                            closeCount++;
                            sinfo.close = true;
                        }
                        else if( diffLon<0.3 && diffLat<0.3) {
                            nearbyCount++;
                            sinfo.nearby = true;
                        }
                        else if( diffLon<0.5 && diffLat<0.5)
                            sinfo.medium = true;
                        else if( diffLon<0.8 && diffLat<0.8)
                            sinfo.far = true;

                    }
                }

                reader.close();

                // For each distance tier: prefer the user's ISP, then Chief Telecom in Taiwan, then any other reachable server
                if( veryCloseCount>0 ){
                    // Same-ISP servers are tried first only when at least one server anywhere in
                    // the list matched the ISP. The :8080 suffix is stripped because ping takes a
                    // bare host.
                    if(sameIspFound) {
                        for(ServerInfo sinfo: servers ) {
                            if( !sinfo.veryClose || !sinfo.sameIsp ) continue;
                            if( sinfo.host==null ) continue;
                            // Candidates are pinged one at a time with four probes each. The first
                            // that answers is selected, and run returns without calling
                            // onServerFinished.
                            boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                            if( state){
                                selectServer(sinfo);
                                return;
                            }
                        }
                    }
                    // This pass applies only when the client's country from the configuration is
                    // TW, and it needs an exact case-insensitive sponsor match.
                    if( this.serverInfo.country!=null && this.serverInfo.country.toUpperCase().equals("TW")) {
                        for(ServerInfo sinfo: servers ) {
                            if( !sinfo.veryClose || !sinfo.sponsor.toUpperCase().equals("CHIEF TELECOM") ) continue;
                            if( sinfo.host==null ) continue;
                            boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                            if( state){
                                selectServer(sinfo);
                                return;
                            }
                        }
                    }

                    for(ServerInfo sinfo: servers ) {
                        // This pass skips sameIsp servers; any that exist were already tried in
                        // the first pass.
                        if( !sinfo.veryClose || sinfo.sameIsp ) continue;
                        if( sinfo.host==null ) continue;
                        boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                        if( state){
                            selectServer(sinfo);
                            return;
                        }
                    }
                }
                // Reached only when no very-close server answered; the same three passes repeat on
                // the close tier.
                if(closeCount>0) {
                    if(sameIspFound) {
                        for(ServerInfo sinfo: servers ) {
                            if( !sinfo.close || !sinfo.sameIsp ) continue;
                            if( sinfo.host==null ) continue;
                            boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                            if( state){
                                selectServer(sinfo);
                                return;
                            }
                        }
                    }
                    if( this.serverInfo.country!=null && this.serverInfo.country.toUpperCase().equals("TW") ) {
                        for(ServerInfo sinfo: servers ) {
                            if( !sinfo.close || !sinfo.sponsor.toUpperCase().equals("CHIEF TELECOM") ) continue;
                            if( sinfo.host==null ) continue;
                            boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                            if( state){
                                selectServer(sinfo);
                                return;
                            }
                        }
                    }

                    for(ServerInfo sinfo: servers ) {
                        if( !sinfo.close || sinfo.sameIsp ) continue;
                        if( sinfo.host==null ) continue;
                        boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                        if( state){
                            selectServer(sinfo);
                            return;
                        }
                    }
                }
                // Nearby is the last tier tried. Servers tagged medium or far, or in no tier, are
                // never pinged.
                if(nearbyCount>0) {
                    if(sameIspFound) {
                        for(ServerInfo sinfo: servers ) {
                            if( !sinfo.nearby || !sinfo.sameIsp ) continue;
                            if( sinfo.host==null ) continue;
                            boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                            if( state){
                                selectServer(sinfo);
                                return;
                            }
                        }
                    }
                    if( this.serverInfo.country!=null && this.serverInfo.country.toUpperCase().equals("TW") ) {
                        for(ServerInfo sinfo: servers ) {
                            if( !sinfo.nearby || !sinfo.sponsor.toUpperCase().equals("CHIEF TELECOM") ) continue;
                            if( sinfo.host==null ) continue;
                            boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                            if( state){
                                selectServer(sinfo);
                                return;
                            }
                        }
                    }
                    for(ServerInfo sinfo: servers ) {
                        if( !sinfo.nearby || sinfo.sameIsp ) continue;
                        if( sinfo.host==null ) continue;
                        boolean state = pingHost(sinfo.host.replace(":8080", ""), 4);
                        if( state){
                            selectServer(sinfo);
                            return;
                        }
                    }
                }
            }
        }catch(Exception e){
            // Any parse or network error in the list phase lands here and falls through to the
            // failure callback.
            e.printStackTrace();
        }

        // Reached on a non-200 list response, on an exception in the list phase, or when no tiered
        // candidate answered.
        if( this.listener!=null )
            this.listener.onServerFinished(1, this.serverInfo);
    }

    /**
     * Serves two roles. The shared instance holds the client's configuration data plus the
     * selected server, and each list entry holds one server with its match and distance flags. As
     * a non-static inner class, it is created from a ServerFinder instance.
     */
    public class ServerInfo{
        public double configLatitude;
        public double configLongitude;
        public String isp;
        public String ip;
        public String country;
        double latitude;
        double longitude;
        public String countryCode;
        String countryName;
        public String url;
        public String host;
        public String sponsor;
        public String name;
        private boolean sameCountry;
        private boolean sameIsp;
        private boolean veryClose;
        private boolean close;
        private boolean nearby;
        private boolean medium;
        private boolean far;

        /**
         * Sets strings to empty, not null, so the length, equals and split calls in run work on a
         * reset object.
         */
        public void reset(){
            this.configLatitude = 0;
            this.configLongitude = 0;
            this.isp = "";
            this.ip = "";
            this.country = "";
            this.latitude = 0;
            this.longitude = 0;
            this.countryCode = "";
            this.countryName = "";
            this.url = "";
            this.host = "";
            this.sponsor = "";
            this.name = "";

            this.sameCountry = false;
            this.sameIsp = false;
            this.veryClose = false;
            this.close = false;
            this.nearby = false;
            this.medium = false;
            this.far = false;
        }
    }

    /**
     * onServerSelected fires when a server is chosen. onServerFinished fires when none is, always
     * with code 1 in this code. Both run on the finder's thread, not the UI thread.
     */
    public interface ServerListener{
        void onServerSelected(ServerInfo server);
        void onServerFinished(int errorCode, ServerInfo serverInfo);
    }
}
