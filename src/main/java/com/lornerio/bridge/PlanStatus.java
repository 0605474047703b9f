/*
 * Holds one immutable snapshot of the plan state, trial counts, expiry, online flag, message,
 * renewal flag and prices. toJson turns it into a JSON object for other code to read.
 */
package com.lornerio.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** The current state of the plan or subscription. */
public final class PlanStatus {
	public final String state, plan;
	public final long expiresAt;
	public final int trialLeft, trialTotal;
	public final boolean online, renews;
	public final String message;
	public final JSONObject prices;

	public PlanStatus(String state, String plan, long expiresAt, int trialLeft, int trialTotal,
			boolean online, String msg, boolean renews, JSONObject prices) {
		this.state = state;
		this.plan = plan;
		this.expiresAt = expiresAt;
		this.trialLeft = trialLeft;
		this.trialTotal = trialTotal;
		this.online = online;
		this.message = msg;
		this.renews = renews;
		this.prices = prices;
	}

	/**
	 * The keys are snake_case, and the message goes out under "msg". org.json's put removes the
	 * key when the value is null, so a null plan, message or prices leaves that key out.
	 */
	public final JSONObject toJson() {
		try {
			return new JSONObject().put("state", state).put("plan", plan)
					.put("expires_at", expiresAt).put("trial_left", trialLeft)
					.put("trial_total", trialTotal)
					.put("online", online).put("msg", message)
					.put("renews", renews).put("prices", prices);
		} catch (JSONException e) {
			// The checked JSONException from put is passed on unchecked.
			throw sneakyThrow(e);
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
