// Stand-in for React Native's merged native library mapping handed to SoLoader.init.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
