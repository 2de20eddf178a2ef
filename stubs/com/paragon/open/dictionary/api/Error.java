// Stand-in for the dictionary app API (com.paragon.open.dictionary.api.Error): an error the
// dictionary app reports for a request.
package com.paragon.open.dictionary.api;

public class Error {

	private final String message;

	public Error(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
