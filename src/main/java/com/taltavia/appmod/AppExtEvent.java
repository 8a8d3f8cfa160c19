/*
 * Subclass of AppEvent adding nothing; ApplicationEventProcessor.processEvent returns this type.
 */
package com.taltavia.appmod;

 public class AppExtEvent extends AppEvent {}
