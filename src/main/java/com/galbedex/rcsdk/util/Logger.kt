package com.galbedex.rcsdk.util

typealias Logger = com.galbedex.rcsdk.log.Logger
