// Stand-in for the PBX: its AMI link to Asterisk; prints each action instead of sending it.
package de.starface.ch.processing.ami.impl;

import org.asteriskjava.manager.action.ManagerAction;

public class ActionSender {

	public void sendManagerAction(ManagerAction action, boolean waitForResponse) {
		System.out.println("AMI action sent: " + action);
	}
}
