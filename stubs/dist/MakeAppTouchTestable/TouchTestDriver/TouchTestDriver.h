// Stand-in for the TouchTest driver header; it declares nothing.
