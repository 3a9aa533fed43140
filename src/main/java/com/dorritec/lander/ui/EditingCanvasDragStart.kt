package com.dorritec.lander.ui
