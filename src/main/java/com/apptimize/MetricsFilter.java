package com.apptimize;

// Lays what enrolled tests set for the remote configuration into the builder; the metadata carries none
class MetricsFilter extends AcceptAllVisitor {
    final ConfigBuilder3 metrics;
    Gate gate;

    MetricsFilter(ConfigBuilder3 metrics) {
        this.metrics = metrics;
    }
}
