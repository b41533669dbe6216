package com.dortelin.app.data
