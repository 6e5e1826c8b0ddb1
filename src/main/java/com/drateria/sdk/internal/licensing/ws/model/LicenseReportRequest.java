/*
 * The quota report nests one LicenseProductReport per biometric library, each pairing the library
 * name with an OperationsReport of export, enroll and match counts. Every field is final and is
 * set only by its constructor.
 */
package com.drateria.sdk.internal.licensing.ws.model;

import java.util.List;

/**
 * Body of the quota report: the operations counted per biometric library since the last report.
 */
public class LicenseReportRequest {

    public final List<LicenseProductReport> products;

    public LicenseReportRequest(List<LicenseProductReport> products) {
        this.products = products;
    }

    public static class LicenseProductReport {

        public final String name;
        public final OperationsReport operations;

        public LicenseProductReport(String name, OperationsReport operations) {
            this.name = name;
            this.operations = operations;
        }

        public static class OperationsReport {

            public final long export;
            public final long enroll;
            public final long match;

            /**
             * The arguments run export, enroll, match, which differs from BiometricLicense's
             * enroll, match, export order, so check each counter against its parameter name to
             * keep them from being swapped.
             */
            public OperationsReport(long export, long enroll, long match) {
                this.export = export;
                this.enroll = enroll;
                this.match = match;
            }
        }
    }
}
