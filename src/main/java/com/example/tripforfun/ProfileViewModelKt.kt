package com.example.tripforfun
