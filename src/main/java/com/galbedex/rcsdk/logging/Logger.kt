package com.galbedex.rcsdk.logging

typealias Logger = com.galbedex.rcsdk.log.Logger
