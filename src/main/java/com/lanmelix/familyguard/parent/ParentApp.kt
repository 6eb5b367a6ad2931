/*
 * Application subclass for the app that adds nothing to the default behavior.
 */
package com.lanmelix.familyguard.parent

import android.app.Application

class ParentApp : Application()
