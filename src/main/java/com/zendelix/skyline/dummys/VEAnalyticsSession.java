package com.zendelix.skyline.dummys;

/**
 * One skyline usage session as handed to VEAnalytics; like VEAnalytics it records nothing.
 */
public class VEAnalyticsSession {
}
