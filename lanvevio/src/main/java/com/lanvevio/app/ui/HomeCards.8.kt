package com.lanvevio.app.ui
