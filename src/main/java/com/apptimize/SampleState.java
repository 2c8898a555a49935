/*
 * Two sampling outcomes; RuleResult counts only SAMPLED as sampled.
 */
package com.apptimize;

enum SampleState { SAMPLED, UNSAMPLED }
