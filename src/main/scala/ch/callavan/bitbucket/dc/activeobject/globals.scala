package ch.callavan.bitbucket.dc.activeobject
