/*
 * Fetches the body of a configured URL on an AsyncTask and delivers it to a caller's Handler as a
 * Message. start parses urlString, stores the handler and timeout, uses up one attempt from
 * retryCount, then calls executeRequest, which subclasses override to pick a network before a
 * FetchTask runs. doInBackground records failures in the shared error field. onPostExecute reads
 * that field and either calls executeRequest again or sends the body or an error code.
 * setUrlString and setRetryCount only affect a run if they are called before start.
 */
package com.velvetec.trueip;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velvetec.client.Error;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to execute a trueIp request.
 */
public class TrueIpRequest {

    /**
     * Parsed into url only by start, so changing it later does not affect retries.
     */
    protected String urlString;
    protected URL url;
    protected Handler handler;
    /**
     * Set by doInBackground on failure, read by onPostExecute, and reset to NONE before each
     * retry.
     */
    protected Error error = Error.NONE;
    /**
     * Applies to both the connect and the read timeout of every attempt; start overwrites this
     * default.
     */
    protected int timeoutMillis = 60000;
    /**
     * start decrements this for the first attempt, and onPostExecute retries only while it stays
     * above zero. Example: setRetryCount(3) becomes 2 after start, and each failure lowers it (2
     * to 1, then 1 to 0), which allows three attempts in all; a count of 0 allows one attempt.
     */
    protected int retryCount = 0;

    /**
     * Execute the service call asynchronously
     * @param resHandler handler receiving the result
     * @param timeout connect and read timeout in milliseconds
     */
    public void start(Handler resHandler, int timeout) {
        timeoutMillis = timeout;
        handler = resHandler;

        try {
            // A null or malformed URL leaves url unchanged instead of throwing; with no URL the
            // fetch later reports SERVER_COMMUNICATION.
            if(null == urlString){
                Logger.error("The URL for the {0} is null.", getServiceName());
            }else{
                url = new URL(urlString);
            }
        } catch (MalformedURLException e) {
            Logger.logError(e, "The request to the {0} has an exception. Details: {1}", getServiceName(), e.getMessage());
        }

        --retryCount;
        executeRequest();
    }

    protected void executeRequest(){
        FetchTask<Void> fetchTask = new FetchTask<>();
        fetchTask.execute();
    }

    public void setUrlString(String url){
        urlString = url;
    }

    public void setRetryCount(int count){
        retryCount = count;
    }

    /**
     * Responds to the handler with a given response and status code.
     *
     * @param serverResponse - response
     * @param status - status code
     */
    protected void sendResult(String serverResponse, int status){

        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = getMessageWhat();
            // An empty response leaves obj unset, so receivers see null for both a null and an
            // empty body.
            if(!TextUtils.isEmpty(serverResponse)) {
                msg.obj = serverResponse;
            }
            // arg1 holds the status: the code of NONE on success, otherwise an Error code or the
            // 203 sent by the cellular subclasses.
            msg.arg1 = status;
            handler.sendMessage(msg);
        } else {
            Logger.logError("The handler for listening a response from the {0} is null.", getServiceName());
        }
    }

    protected int getMessageWhat(){
        return 110;
    }

    protected String getServiceName(){
        return "TrueIp Service";
    }

    protected class FetchTask<T> extends AsyncTask<T, Void, String> {
        protected URLConnection openConnection(T args, URL ul) throws IOException
        {
            return ul.openConnection();
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            super.onPostExecute(serverResponse);
            // A failed attempt with retries left sends no result and calls executeRequest again,
            // so the cellular subclasses request their network anew.
            if(error.getCode() != Error.NONE.getCode() && retryCount > 0){
                --retryCount;
                error = Error.NONE;
                executeRequest();
                return;
            }
            // An empty body counts as a failure, and if no exception set error, the code of NONE
            // is still sent, with no object.
            if(serverResponse != null && serverResponse.length() > 0) {
                sendResult(serverResponse, Error.NONE.getCode());
            } else {
                sendResult(null, error.getCode());
            }
        }

        @Override
        protected String doInBackground(T... args) {
            String serverResponse = null;

            if (url != null && !url.toString().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                URLConnection con;
                try {
                    // The base executeRequest calls execute with no arguments, so args is empty
                    // and openConnection receives null.
                    if (args == null || args.length == 0) {
                        con = openConnection(null, url);
                    } else {
                        con = openConnection(args[0], url);
                    }

                    // Both timeouts must be set before getInputStream, because that call makes the
                    // connection.
                    con.setConnectTimeout(timeoutMillis);
                    con.setReadTimeout(timeoutMillis);

                    InputStreamReader isr = new InputStreamReader(con.getInputStream());
                    BufferedReader br = new BufferedReader(isr);

                    String line;
                    // readLine strips line terminators, so the lines of a multi-line body are
                    // joined with no separators.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();

                    serverResponse = sb.toString();
                } catch (IOException e) {
                    error = Error.SERVER_COMMUNICATION;
                    Logger.logError(e, "An exception occurred while getting a response from the {0}. Details: {1}", getServiceName(), e.getMessage());
                } catch (Exception e) {
                    error = Error.UNEXPECTED;
                    Logger.logError(e, "An exception occurred while getting a response from the {0}. Details: {1}", getServiceName(), e.getMessage());
                }
            } else {
                // This branch runs when start left url null because urlString was missing or
                // malformed.
                error = Error.SERVER_COMMUNICATION;
                Logger.error("The URL for the {0} is an empty string.", getServiceName());
            }
            return serverResponse;
        }
    }
}
