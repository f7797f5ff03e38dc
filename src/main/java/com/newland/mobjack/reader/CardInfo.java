package com.newland.mobjack.reader;

/**
 * Card fields read from a plaintext track 2: the first and last four PAN digits and the expiry.
 */
final class CardInfo {
	/**
	 * Holds the first four PAN digits, not the whole PAN; panEnd holds the last four.
	 */
	private String panStart;
	private String panEnd;
	private String expiry;

	void setPanStart(String panStart) {
		this.panStart = panStart;
	}

	void setPanEnd(String panEnd) {
		this.panEnd = panEnd;
	}

	void setExpiry(String expiry) {
		this.expiry = expiry;
	}
}
