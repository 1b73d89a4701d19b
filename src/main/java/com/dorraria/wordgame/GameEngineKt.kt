package com.dorraria.wordgame
