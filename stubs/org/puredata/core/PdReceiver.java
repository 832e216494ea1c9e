// Stand-in for libpd's PdReceiver (org.puredata.core), which can't be had here: what Pd sends to a
// subscribed name reaches the app through it.
package org.puredata.core;

public interface PdReceiver {
	void print(String s);

	void receiveBang(String source);

	void receiveFloat(String source, float x);

	void receiveSymbol(String source, String symbol);

	void receiveList(String source, Object... args);

	void receiveMessage(String source, String symbol, Object... args);
}
