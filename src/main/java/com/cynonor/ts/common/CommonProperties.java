/*
 * Reads gateway, email, certificate and timeout settings from one properties file at a fixed path
 * and hands them out through validating getters. All instances share one static Properties object
 * that the first getter call fills, and later calls reuse it. Each getter looks up its key, stores
 * the value in its instance field, and throws an Exception naming the setting when
 * CommonUtil.isEmpty rejects the value, so a bad configuration surfaces only when that setting is
 * asked for.
 */
package com.cynonor.ts.common;

import com.cynonor.ts.utils.CommonUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class CommonProperties {

	/**
	 * The file read is PROPERTIES_PATH + PROPERTIES_NAME, so the path must keep its trailing
	 * slash.
	 */
	private static final String PROPERTIES_PATH = "/data/tspg/";
	private static final String PROPERTIES_NAME = "taishin.properties";
	/**
	 * Static and shared by every instance; getProp fills it and nothing clears it.
	 */
	private static Properties prop = new Properties();
	private String sender;
	private String version;
	private String merchantId;
	private String subMerchantId;
	private String terminalId;
	private String unionPayTimeoutInMinute;
	private String unionPayCardHolderIP;
	private String paymentURLCreditCard;
	private String paymentURLUnionPay;
	private String queryURLCreditCard;
	private String queryURLUnionPay;
	private String emailSent;
	private String emailFrom;
	private String emailTo;
	private String emailCc;
	private String emailRegenURL;
	private String cacertsAlias;
	private String cacertsFile;
	private String cacertsPass;
	private int connectionTimeout;
	private int readTimeout;
	
	//Loads the properties file on first use
	private static Properties getProp() throws Exception {
        // Loading is keyed on emptiness, not on a flag, so a file that loads with no entries is
        // read again on every getter call.
        if (prop.isEmpty()) {
            // Try-with-resources closes the stream whether or not load succeeds.
            try (FileInputStream fis = new FileInputStream(PROPERTIES_PATH + PROPERTIES_NAME)) {
                prop.load(fis);
            } catch (FileNotFoundException e) {
                // A missing file and a read error both propagate unchanged to the getter's caller.
                throw e;
            } catch (IOException e) {
                throw e;
            }
        }
        return prop;
    }
				
	public String getSender() throws Exception {
		// Each getter rereads the shared Properties rather than its own field, so the field only
		// holds the last value returned.
		sender = getProp().getProperty("sender");
		if (CommonUtil.isEmpty(sender)) {
			throw new Exception("Sender cannot be empty!");
		}
		return sender;
	}
	
	public String getVersion() throws Exception {
		version = getProp().getProperty("version");
		if (CommonUtil.isEmpty(version)) {
			throw new Exception("Version cannot be empty!");
		}
		return version;
	}
	
	public String getMerchantId() throws Exception {
		merchantId = getProp().getProperty("merchant.id");
		if (CommonUtil.isEmpty(merchantId)) {
			throw new Exception("Merchant ID cannot be empty!");
		}
		return merchantId;
	}
	
	public String getSubMerchantId() throws Exception {
		subMerchantId = getProp().getProperty("sub.merchant.id");
		if (CommonUtil.isEmpty(subMerchantId)) {
			throw new Exception("Sub Merchant ID cannot be empty!");
		}
		return subMerchantId;
	}
	
	public String getTerminalId() throws Exception {
		terminalId = getProp().getProperty("terminal.id");
		if (CommonUtil.isEmpty(terminalId)) {
			throw new Exception("Terminal Id is empty!");
		}
		return terminalId;
	}
	
	public String getUnionPayTimeoutInMinute() throws Exception {
		unionPayTimeoutInMinute = getProp().getProperty("union.pay.timeout.in.minute");
		if (CommonUtil.isEmpty(unionPayTimeoutInMinute)) {
			throw new Exception("Union Pay timeout cannot be empty!");
		}
		return unionPayTimeoutInMinute;
	}

	public String getUnionPayCardHolderIP() throws Exception {
		unionPayCardHolderIP = getProp().getProperty("union.pay.ip.address");
		if (CommonUtil.isEmpty(unionPayCardHolderIP)) {
			throw new Exception("Union Pay IP address cannot be empty!");
		}
		return unionPayCardHolderIP;
	}
	
	public String getPaymentURLCreditCard() throws Exception {
		paymentURLCreditCard = getProp().getProperty("payment.url.credit.card");
		if (CommonUtil.isEmpty(paymentURLCreditCard)) {
			throw new Exception("Payment URL Credit Card cannot be empty!");
		}
		return paymentURLCreditCard;
	}
	
	public String getPaymentURLUnionPay() throws Exception {
		paymentURLUnionPay = getProp().getProperty("payment.url.union.pay");
		if (CommonUtil.isEmpty(paymentURLUnionPay)) {
			throw new Exception("Payment URL Union Pay cannot be empty!");
		}
		return paymentURLUnionPay;
	}
	
	public String getQueryURLCreditCard() throws Exception {
		queryURLCreditCard = getProp().getProperty("query.url.credit.card");
		if (CommonUtil.isEmpty(queryURLCreditCard)) {
			throw new Exception("Query URL Credit Card cannot be empty!");
		}
		return queryURLCreditCard;
	}
	
	public String getQueryURLUnionPay() throws Exception {
		queryURLUnionPay = getProp().getProperty("query.url.union.pay");
		if (CommonUtil.isEmpty(queryURLUnionPay)) {
			throw new Exception("Query URL Union Pay cannot be empty!");
		}
		return queryURLUnionPay;
	}
	
	public boolean getEmailSent() throws Exception {
		emailSent = getProp().getProperty("email.sent");
		if (CommonUtil.isEmpty(emailSent)) {
			throw new Exception("Email Sent cannot be empty!");
		}
		// Any case of Y counts as true, e.g. "y"; every other non-empty value, such as "N" or
		// "yes", gives false.
		if (emailSent.equalsIgnoreCase(CommonConstants.IS_VALID_Y)) {
			return true;
		}
		return false;
	}
	
	public String getEmailFrom() throws Exception {
		emailFrom = getProp().getProperty("email.from");
		if (CommonUtil.isEmpty(emailFrom)) {
			throw new Exception("Email From cannot be empty!");
		}
		return emailFrom;
	}
	
	public String getEmailTo() throws Exception {
		emailTo = getProp().getProperty("email.to");
		if (CommonUtil.isEmpty(emailTo)) {
			throw new Exception("Email To cannot be empty!");
		}
		return emailTo;
	}
	
	public String getEmailCc() throws Exception {
		emailCc = getProp().getProperty("email.cc");
		if (CommonUtil.isEmpty(emailCc)) {
			throw new Exception("Email Cc cannot be empty!");
		}
		return emailCc;
	}
	
	public String getEmailRegenURL() throws Exception {
		emailRegenURL = getProp().getProperty("email.regen.url");
		if (CommonUtil.isEmpty(emailRegenURL)) {
			throw new Exception("Email Regen URL cannot be empty!");
		}
		return emailRegenURL;
	}
	
	public String getCacertsAlias() throws Exception {
		cacertsAlias = getProp().getProperty("cacerts.alias");
		if (CommonUtil.isEmpty(cacertsAlias)) {
			throw new Exception("Query Cacerts Alias cannot be empty!");
		}
		return cacertsAlias;
	}
	
	public String getCacertsFile() throws Exception {
		cacertsFile = getProp().getProperty("cacerts.file");
		if (CommonUtil.isEmpty(cacertsFile)) {
			throw new Exception("Cacerts File cannot be empty!");
		}
		return cacertsFile;
	}
	
	public String getCacertsPass() throws Exception {
		// Property keys are case-sensitive, so the file must use exactly cacerts.Pass with the
		// capital P.
		cacertsPass = getProp().getProperty("cacerts.Pass");
		if (CommonUtil.isEmpty(cacertsPass)) {
			throw new Exception("Cacerts Pass cannot be empty!");
		}
		return cacertsPass;
	}
	
	public int getConnectionTimeout() throws Exception {
		// All non-digits are stripped before parsing, so "30 sec" becomes 30 and "-5" becomes 5. A
		// value with no digits leaves an empty string, and too many digits overflow int; in both
		// cases parseInt throws NumberFormatException. A missing key makes getProperty return
		// null, so replaceAll throws NullPointerException.
		connectionTimeout = Integer.parseInt(getProp().getProperty("CONNECTION_TIMEOUT").replaceAll("\\D+",""));

		// After stripping, only a zero value such as "0" or "000" reaches this check, since any
		// minus sign is already gone.
		if (connectionTimeout < 1) {
			throw new Exception("Connection Timeout cannot be empty!");
		}
		return connectionTimeout;
	}
	
	public int getReadTimeout() throws Exception {
		// Parsed the same way as the connection timeout: "60ms" gives 60, and a missing key or a
		// value without digits throws before the range check.
		readTimeout = Integer.parseInt(getProp().getProperty("READ_TIMEOUT").replaceAll("\\D+",""));
		
		if (readTimeout < 1) {
			throw new Exception("Read Timeout cannot be empty!");
		}
		return readTimeout;
	}
	
}
