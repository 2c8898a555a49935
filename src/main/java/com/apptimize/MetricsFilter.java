/*
 * Holds the builder it fills and a Gate slot that starts null; its visiting behaviour is inherited
 * from AcceptAllVisitor.
 */
package com.apptimize;

// Lays what enrolled tests set for the remote configuration into the builder; the metadata carries none
class MetricsFilter extends AcceptAllVisitor {
    final ConfigDocumentBuilder metrics;
    Gate gate;

    MetricsFilter(ConfigDocumentBuilder metrics) {
        this.metrics = metrics;
    }
}
