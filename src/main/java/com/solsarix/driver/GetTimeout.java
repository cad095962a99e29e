/*
 * Fetches a timeout setting from the settingsField endpoint and saves it into shared preferences.
 * doInBackground posts the form-encoded parameters, reads the body from the success or error
 * stream and returns it as text, or returns "null" when any step fails. onPostExecute then parses
 * that text on the main thread and stores its value field under "timeout" in the "File1"
 * preferences.
 */
package com.solsarix.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public  class GetTimeout extends AsyncTask<String, Void, String> {
    List<Pair<String, String>> parameters;
    Context ac;
    /**
     * Keeps the parameters and context until execute; any arguments passed to execute are not
     * used.
     */
    public GetTimeout(List<Pair<String, String>> para, Context acti)
    {
        parameters = para;
        ac=acti;
    }

    /**
     * Joins pairs as key=value with "&" and encodes only the values, so ("a","x y") and ("b","1")
     * give "a=x+y&b=1"; an empty list gives an empty string.
     */
    private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(pair.first);
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return result.toString();
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected String doInBackground(String... args)
    {
        HttpURLConnection urlConnection = null;
        JSONObject responseData = null;
        String api="";

        try
        {
            Log.d("in Asynctask", "api:"+api+",1");
            byte[] postData = getQuery(parameters).getBytes(Charset.forName("UTF-8"));
            final int postDataLength = postData.length;
            Log.d("in Asynctask", "api:"+api+"2");
            URL url = new URL("https://taxi-backend.example/taxi/api/v1.0/settingsField");
            Log.d("err", ":"+url.toString());
            urlConnection = (HttpURLConnection) url.openConnection();

            Log.d("in Asynctask", "api:"+api+",3");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");
            // The declared length comes from the UTF-8 bytes computed above, so the body written
            // below must be exactly that many bytes.
            urlConnection.setFixedLengthStreamingMode(postDataLength);
            Log.d("in Asynctask", "api:"+api+"4");
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(getQuery(parameters).getBytes());
            Log.d("in Asynctask", "api:"+api+"5");
            out.flush();
            out.close();
            InputStream in;

            Log.d("in Asynctask", "api:"+api+"6");
            // Any 2xx status reads the normal body; other statuses read the error body, so a
            // server's error reply is still parsed as JSON.
            if (urlConnection.getResponseCode()/100 == 2)
            {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            else
            {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            }


            StringBuilder sb = new StringBuilder();
            String tempString;
            Log.d("in Asynctask", "api:"+api+",7");
            // Reads in 1024-byte chunks, and each chunk is turned into text on its own with the
            // default charset.
            byte[] contents = new byte[1024];

            int bytesRead;
            while ((bytesRead = in.read(contents)) != -1)
            {
                tempString = new String(contents, 0, bytesRead);
                sb.append(tempString);
            }
            in.close();
            Log.d("in Asynctask", "api:"+api+"8");
            responseData = new JSONObject(sb.toString());
            Log.d("in Asynctask", "api:"+api+"9");

        } catch (Exception e) {
            e.printStackTrace();

        }
        finally
        {
            if (urlConnection != null) {
                Log.d("in Asynctask", "api:"+api+",10");
                urlConnection.disconnect();
            }
        }

        try
        {
            Log.d("in Asynctask", "api:"+api+",11");
            if(api.equals("driverLocation"))
            {
                Log.d("returning from util", "driverloc api:"+responseData);
            }
            else
            {
                Log.d("returning from util", ""+api+":"+responseData);
            }
        }
        catch (Exception e)
        {
            Log.d("err", ":"+e);
        }

        Log.d("in Asynctask", "api:"+api+",12");
        return ""+responseData;
    }

    @Override
    protected void onPostExecute(String result)
    {
        Log.d("retruned to postexec:", ":"+result);
        try
        {
            Log.d("postexec", "in try block");
            String to;

            JSONObject obj=new JSONObject(result);
            to=obj.getString("value");
            SharedPreferences prefs = ac.getSharedPreferences("File1", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Only a non-empty value other than the text "null" replaces the stored timeout;
            // commit writes synchronously on the main thread.
            if(to!=null&&!to.equals("")&&!to.equals("null"))
            {
                ed.putString("timeout", to);
                ed.commit();
            }
            Log.d("work done", "congrats"+to+":");
        }
        catch (JSONException e)
        {
            Log.d("json", "exce");
            e.printStackTrace();
        }
    }
}
