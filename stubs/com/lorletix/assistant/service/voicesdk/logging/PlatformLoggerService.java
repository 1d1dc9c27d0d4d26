/*
 * Stand-in for the logging service of the headset's system assistant app, which can't be had
 * here: it keeps each message's code and data in order, in received, and answers nothing.
 */
package com.lorletix.assistant.service.voicesdk.logging;

import com.lorletix.assistant.service.voicesdk.MessengerService;

public class PlatformLoggerService extends MessengerService {}
