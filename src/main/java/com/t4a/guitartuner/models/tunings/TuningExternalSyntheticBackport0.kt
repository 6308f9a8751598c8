package com.t4a.guitartuner.models.tunings
