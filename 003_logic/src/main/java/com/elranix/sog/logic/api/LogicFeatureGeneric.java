/*
 * LogicFeature subtype that adds no fields or behaviour of its own.
 */
package com.elranix.sog.logic.api;

public class LogicFeatureGeneric extends LogicFeature {

}
