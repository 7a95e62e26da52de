/*
 * Stand-in for the loyalty service's client library (named in README.md). The real library and its
 * server are the maker's and can't be had, so this class also does the server's work in-process:
 * every answer is computed from the state below and the call's input. Sign-in is not rebuilt: a new
 * instance is a session signed in to the one seeded account.
 */
package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JalvivioAPI implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How long a check-in stays live. */
	static final int CHECKIN_MINUTES = 30;
	/** The place of a check-in made without a store. */
	static final String CORPORATE = "corp";
	static final int STORED_VALUE_WALLET = 3;
	static final BigDecimal MIN_RECHARGE = new BigDecimal(5);
	static final BigDecimal MAX_RECHARGE = new BigDecimal(500);

	private static final SecureRandom RANDOM = new SecureRandom();

	// The signed-in account: its card and its balances by wallet code.
	private final TokenInfo tokenInfo = new TokenInfo("6001000012345678");
	private final Map<Integer, BigDecimal> points = new LinkedHashMap<Integer, BigDecimal>();
	private final Map<Integer, BigDecimal> rewards = new LinkedHashMap<Integer, BigDecimal>();
	private BigDecimal storedValue = new BigDecimal("25.00");

	private final List<Store> stores = Arrays.asList(
			new Store("S001", "Union Square", 37.7880, -122.4075),
			new Store("S002", "Market Street", 37.7858, -122.4064),
			new Store("S003", "Airport", 37.6213, -122.3790));

	private final Map<String, List<CardTypeEntry>> cardTypesByTemplate = new HashMap<String, List<CardTypeEntry>>();

	/** The account's live check-ins by place: a store code, or CORPORATE. */
	private final Map<String, CheckinReply> checkins = new HashMap<String, CheckinReply>();

	public JalvivioAPI() {
		points.put(1, new BigDecimal(60));
		points.put(4, new BigDecimal(15));
		rewards.put(2, BigDecimal.ZERO);
		CardTypeEntry visa = new CardTypeEntry("VI", "Visa");
		CardTypeEntry masterCard = new CardTypeEntry("MC", "MasterCard");
		cardTypesByTemplate.put("PROD_CARD", Arrays.asList(visa, masterCard, new CardTypeEntry("AX", "American Express")));
		cardTypesByTemplate.put("STAGE_CARD", Arrays.asList(visa, masterCard));
		cardTypesByTemplate.put("DEV_CARD", Arrays.asList(visa));
	}

	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	/** A new access token for the signed-in card, for a client that names itself. */
	public synchronized String ssoAccessToken(Context context, String printedCardNumber, String clientId,
			String clientSecret) throws PxException {
		if (!tokenInfo.getPrintedCardNumber().equals(printedCardNumber)) {
			throw new PxException("Unknown card " + printedCardNumber);
		}
		if (clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
			throw new PxException("Invalid client");
		}
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Checks in at the store, or at corporate for a null store. */
	public synchronized CheckinReply checkIn(Context context, Store store) throws PxException {
		String place = store == null ? CORPORATE : store.getCode();
		CheckinReply live = liveCheckin(place);
		if (live != null) {
			throw new PxAlreadyCheckedInException("Already checked in", live.getShortCardNumber(), live.getExpiration());
		}
		Date expiration = new Date(System.currentTimeMillis() + CHECKIN_MINUTES * 60000L);
		String shortCardNumber = String.format("%06d", RANDOM.nextInt(1000000));
		CheckinReply reply = new CheckinReply(shortCardNumber, tokenInfo.getPrintedCardNumber(), expiration);
		checkins.put(place, reply);
		return reply;
	}

	/** The live short card number at the store ("corp" for corporate), or null. */
	public synchronized String getShortCardNumberForLocation(Context context, String storeCode) {
		CheckinReply live = liveCheckin(storeCode);
		return live == null ? null : live.getShortCardNumber();
	}

	private CheckinReply liveCheckin(String place) {
		CheckinReply reply = checkins.get(place);
		if (reply != null && !reply.getExpiration().after(new Date())) {
			checkins.remove(place);
			return null;
		}
		return reply;
	}

	public synchronized AccountInformation getAccountInformation(Context context)
			throws IOException, PxException, PxInvalidTokenException {
		return new AccountInformation(balances(points), balances(rewards));
	}

	private static List<Balance> balances(Map<Integer, BigDecimal> wallets) {
		List<Balance> list = new ArrayList<Balance>();
		for (Map.Entry<Integer, BigDecimal> wallet : wallets.entrySet()) {
			list.add(new Balance(wallet.getKey(), wallet.getValue()));
		}
		return list;
	}

	/**
	 * The stores within maxDistance metres of the position, nearest first; at most maxResults of
	 * them when it is given.
	 */
	public List<Store> nearbyLocations(Context context, final double lat, final double lon, double maxDistance,
			Integer maxResults) {
		List<Store> nearby = new ArrayList<Store>();
		for (Store store : stores) {
			if (store.distanceTo(lat, lon) <= maxDistance) {
				nearby.add(store);
			}
		}
		Collections.sort(nearby, new Comparator<Store>() {
			public int compare(Store a, Store b) {
				return Double.compare(a.distanceTo(lat, lon), b.distanceTo(lat, lon));
			}
		});
		if (maxResults != null && nearby.size() > maxResults) {
			return new ArrayList<Store>(nearby.subList(0, maxResults));
		}
		return nearby;
	}

	public PaymentConfig getPaymentConfig(Context context, String cardTemplateCode) throws PxException {
		List<CardTypeEntry> cardTypes = cardTemplateCode == null ? null : cardTypesByTemplate.get(cardTemplateCode);
		if (cardTypes == null) {
			throw new PxException("Unknown card template: " + cardTemplateCode);
		}
		return new PaymentConfig(new ArrayList<CardTypeEntry>(cardTypes));
	}

	/**
	 * Adds the amount to the stored value, paid with the card. Refuses, by field path, each field
	 * that is not valid; the first of them in the order of the form comes first.
	 */
	public synchronized JSONObject recharge(Context context, double amount, CreditCardPaymentMethod card,
			Address2 address) throws PxException {
		Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
		BigDecimal value = BigDecimal.valueOf(amount);
		if (value.compareTo(MIN_RECHARGE) < 0) {
			addError(errors, "amount", "too_low");
		} else if (value.compareTo(MAX_RECHARGE) > 0) {
			addError(errors, "amount", "too_high");
		}
		checkPresent(errors, "creditCard/cardHolderName", card.getCardHolderName());
		checkPresent(errors, "creditCard/cardType", card.getCardType());
		checkLength(errors, "creditCard/cardNumber", card.getCardNumber(), 13, 19);
		if (!errors.containsKey("creditCard/cardNumber") && !passesLuhn(card.getCardNumber())) {
			addError(errors, "creditCard/cardNumber", "invalid_number");
		}
		checkLength(errors, "creditCard/cardSecurityCode", card.getCardSecurityCode(), 3, 4);
		Calendar now = Calendar.getInstance();
		int month = card.getExpirationMonth();
		int year = card.getExpirationYear();
		if (month < 1 || month > 12 || year < now.get(Calendar.YEAR)
				|| (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1)) {
			addError(errors, "creditCard/expirationDate", "invalid_date");
		}
		checkPresent(errors, "billingAddress/street", address.getStreet());
		checkPresent(errors, "billingAddress/city", address.getCity());
		checkPresent(errors, "billingAddress/postalCode", address.getPostalCode());
		checkPresent(errors, "billingAddress/state", address.getState());
		checkPresent(errors, "billingAddress/country", address.getCountry());
		if (!errors.isEmpty()) {
			throw new PxInvalidInputsException("Invalid inputs", errors);
		}

		storedValue = storedValue.add(value);
		try {
			JSONObject reply = new JSONObject();
			reply.put("walletCode", STORED_VALUE_WALLET);
			reply.put("balance", storedValue);
			return reply;
		} catch (JSONException e) {
			throw new PxException(e.getMessage());
		}
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static void addError(Map<String, List<String>> errors, String field, String code) {
		errors.put(field, Collections.singletonList(code));
	}

	private static void checkPresent(Map<String, List<String>> errors, String field, String text) {
		if (isEmpty(text)) {
			addError(errors, field, "null_field");
		}
	}

	/** Present, and from min to max characters long. */
	private static void checkLength(Map<String, List<String>> errors, String field, String text, int min, int max) {
		if (isEmpty(text)) {
			addError(errors, field, "null_field");
		} else if (text.length() < min) {
			addError(errors, field, "too_short");
		} else if (text.length() > max) {
			addError(errors, field, "too_long");
		}
	}

	private static boolean passesLuhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(number.length() - 1 - i);
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}
}
