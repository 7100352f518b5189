package com.garsazo.zda.client.api;

parcelable GeoLocation;
