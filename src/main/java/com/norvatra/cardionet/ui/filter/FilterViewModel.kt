package com.norvatra.cardionet.ui.filter
