/*
 * Collects diagnostic messages in the order add is called, each a text with an ERROR, WARNING or
 * INFO level.
 */
package ct.spec;

import java.util.ArrayList;
import java.util.List;

public class Messages {

	public enum Criticality {ERROR, WARNING, INFO}
	
	/**
	 * Inner, non-static class: a Message can only be built with an enclosing Messages instance,
	 * which add supplies.
	 */
	public class Message {
		private String msg;

		private Criticality criticality;

		public Message(String msg, Criticality criticality) {
			this.msg = msg;
			this.criticality = criticality;
		}

		public String getMessage() {
			return msg;
		}

		public Criticality getCriticality() {
			return criticality;
		}
	}

	private List<Message> messages;

	public Messages() {
		messages = new ArrayList<Message>();
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void add(String string, Criticality criticality) {
		messages.add(new Message(string, criticality));
	}
}
