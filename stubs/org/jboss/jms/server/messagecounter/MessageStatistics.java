/*
 * Stand-in for JBoss Messaging's message counter statistics, which no registry serves. It holds
 * the count and depth of one destination, as the JBoss stand-in's topics report them.
 */
package org.jboss.jms.server.messagecounter;

public class MessageStatistics {
	private final int count;
	private final int depth;

	public MessageStatistics(int count, int depth) {
		this.count = count;
		this.depth = depth;
	}

	public int getCount() {
		return count;
	}

	public int getDepth() {
		return depth;
	}
}
