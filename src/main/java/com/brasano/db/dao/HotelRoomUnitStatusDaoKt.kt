package com.brasano.db.dao
