/*
 * Calls a SOAP Monitor operation over HTTPS on a daemon thread with a username and password,
 * converts the response into QuotaItem entries, and reports the outcome to the caller's Handler as
 * one of the Mporaba request codes. The list from getResult is meant to be read after
 * REQUEST_SUCCESS arrives.
 */
package com.dravirio.mporaba.tasks;

import android.os.Handler;

import com.dravirio.mporaba.Mporaba;
import com.dravirio.mporaba.QuotaItem;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class LoadFromSOAPTask implements Runnable{
	private Handler callback;
	private String username;
	private String password;
	private ArrayList<QuotaItem> m_results = new ArrayList<QuotaItem>();
	
	public void load(String username, String password, Handler callback) {
		this.username = username;
		this.password = password;
		this.callback = callback;
		
        Thread thread = new Thread(this);
        thread.setDaemon(true);	// prevents blocking up of program closing
        thread.start();
	}
	
	@Override
	public void run() {
    	// Cleared at the start, so a second run on the same instance replaces the entries rather
    	// than appending to them.
    	m_results.clear();
    	
		Object mon_data;
		
		try{
			mon_data = getMonitorData(username, password);
		}
		catch(UnknownHostException e) {
            callback.sendEmptyMessage(Mporaba.REQUEST_ERROR_CONNECTION);
            return;
        }
        catch (Exception e) {
			callback.sendEmptyMessage(Mporaba.REQUEST_ERROR_SOAP);
			return;
		}
		
        try{
			// The first three entries come from the top-level properties "Moneta", "Poraba" and
			// "Stanje" through the two-argument constructor; each child of "Quotas" then adds one
			// entry marked prepaid, with its description, unit, available and used values. For
			// example, a response with two quota children yields five entries.
			m_results.add(new QuotaItem("Moneta", ((SoapObject) mon_data).getProperty("Moneta").toString()));
			m_results.add(new QuotaItem("Poraba", ((SoapObject) mon_data).getProperty("Poraba").toString()));
			m_results.add(new QuotaItem("Stanje", ((SoapObject) mon_data).getProperty("Stanje").toString()));
			SoapObject quota= (SoapObject) ((SoapObject) mon_data).getProperty("Quotas");
			for(int i = 0; i < quota.getPropertyCount(); i++) {
				SoapObject qs = (SoapObject) quota.getProperty(i);
				m_results.add(new QuotaItem(qs.getProperty("Description").toString(),
											true,
											qs.getProperty("Unit").toString(),
											qs.getProperty("Available").toString(),
											qs.getProperty("Used").toString()));
			}
        }
        catch (NullPointerException e){
            callback.sendEmptyMessage(Mporaba.REQUEST_ERROR_LOGIN);
            return;
		} catch(Exception e) {
			callback.sendEmptyMessage(Mporaba.REQUEST_ERROR_SOAP);
			return;
		}

    	callback.sendEmptyMessage(Mporaba.REQUEST_SUCCESS);
    }
	
	public ArrayList<QuotaItem> getResult() {
		return m_results;
	}
	
	/**
	 * Builds a Monitor request carrying the two credentials as Username and Password, sends it in
	 * a SOAP 1.1 envelope, and returns the response body object.
	 */
	private Object getMonitorData(String uporabniskoIme, String geslo) throws Exception{

        SoapObject monitor = new SoapObject("http://mobitel.si/MobiDesktop","Monitor");
        
        monitor.addProperty("Username", uporabniskoIme);
        monitor.addProperty("Password", geslo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet mode makes ksoap2 encode the parameters in the style that .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(monitor);

        // Port 443 with a 20000 ms timeout; the call blocks this background thread until the
        // service answers or fails.
        HttpsTransportSE aHttpTransport = new HttpsTransportSE("moj.mobitel.si", 443, "/mobidesktop-v2/service", 20000);
        // debug makes the transport keep the raw request and response text; nothing here reads it.
        aHttpTransport.debug=true;
        aHttpTransport.call("http://mobitel.si/MobiDesktop/Monitor", envelope);
        return envelope.getResponse();
	}
}
