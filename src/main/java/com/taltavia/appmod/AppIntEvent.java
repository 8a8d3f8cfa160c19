/*
 * Subclass of AppEvent adding nothing; ApplicationEventIssuer.createEvent returns this type.
 */
package com.taltavia.appmod;

public class AppIntEvent extends AppEvent {}
