/*
 * An immutable record of one test enrollment, built only by package code. Every argument is kept
 * in a final field, but only the test name, test id, variant name and id, and the participation
 * flag have getters.
 */
package com.apptimize;

import java.util.Date;

// What the app is told about a test the user is enrolled in
public class ApptimizeTestInfo {
    private final String testName;
    private final long variantId;
    private final ApptimizeTestType testType;
    private final String variantName;
    /**
     * Boxed, so the test id may be null, unlike variantId.
     */
    private final Long testId;
    private final Date startDate;
    private final Date enrollmentDate;
    private final boolean participated;
    private final long cycle;
    private final int phase;
    /**
     * Boxed as well, so the event count may be null.
     */
    private final Integer eventCount;
    private final String customerUserId;
    private final String appKey;

    /**
     * Stores every argument as given; the two Date objects are kept by reference, so a caller who
     * changes one also changes this record.
     */
    ApptimizeTestInfo(String testName, long variantId, ApptimizeTestType testType, String variantName, Long testId,
                      Date startDate, Date enrollmentDate, boolean participated, long cycle, int phase,
                      Integer eventCount, String customerUserId, String appKey) {
        this.testName = testName;
        this.variantId = variantId;
        this.testType = testType;
        this.variantName = variantName;
        this.testId = testId;
        this.startDate = startDate;
        this.enrollmentDate = enrollmentDate;
        this.participated = participated;
        this.cycle = cycle;
        this.phase = phase;
        this.eventCount = eventCount;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public long getEnrolledVariantId() {
        return variantId;
    }

    /**
     * Reports the participated flag given at construction; nothing in this class changes it later.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
