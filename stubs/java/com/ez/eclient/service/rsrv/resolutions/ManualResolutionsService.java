package com.ez.eclient.service.rsrv.resolutions;

/**
 * Stand-in for the client program's service that knows where the manual resolutions service is.
 * Each endpoint is a URL.
 */
public interface ManualResolutionsService {

	boolean isStarted();

	String getCurrentResolutionEndpoint();

	String getLastResolutionEndpoint();

	String getAppliedResEndpoint();

	String getRegisterEndpoint();

	String getDeleteEndpoint();

	String getReapplyendpoint();

	String getMatchingResolutionEndpoint();
}
