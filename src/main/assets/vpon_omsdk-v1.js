/* Stand-in for the Open Measurement service script (outside code that no registry serves): the
   bundled copy OmServiceJs falls back to until a downloaded one is cached. It only marks the page
   as measured. */
(function (w) {
  w.omidSessionInterface = w.omidSessionInterface || { standIn: true, sessions: [] };
})(window);
