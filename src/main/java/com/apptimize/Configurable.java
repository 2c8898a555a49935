package com.apptimize;

import java.util.List;

public interface Configurable {
    List<TriggerCondition> getAnyConditions();

    List<TriggerCondition> getAllConditions();
}
