// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdError): the stand-in raises no ad errors;
// only the shape its listeners read.
package com.google.ads.interactivemedia.v3.api;

public interface AdError {
	String getMessage();
}
