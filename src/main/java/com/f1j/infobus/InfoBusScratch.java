package com.f1j.infobus;

/**
 * Working storage an InfoBusBook keeps beside its item tables; nothing is held in it yet.
 */
class InfoBusScratch {
}
