/*
 * Five outcomes that a module access check can report, including an error.
 */
package com.zalsano.vanoord.tasks;

enum GoToModuleCheckResult {
    NEED_EXTERNAL_LOGIN,
    NEED_LOCAL_LOGIN,
    LOGGED_IN,
    PUBLIC,
    ERROR;
}
