package de.dlr.java.blub.client.model.exceptions;

import java.io.IOException;

/**
 * Thrown when a resource string names no destination that can be used.
 * 
 */
public class InvalidResourceException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidResourceException(String message) {
		super(message);
	}
}
