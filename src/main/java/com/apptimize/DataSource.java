package com.apptimize;

public interface DataSource {
    ComponentStore getData();
}
